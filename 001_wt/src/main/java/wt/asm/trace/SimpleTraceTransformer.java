package wt.asm.trace;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

import wt.log4j.LogR;

/**
 * A class file transformer (over the ASM library) that puts calls to {@link #onMethodEntry} at the
 * start and to {@link #onMethodExit} at each exit of the methods that the subclass's
 * {@link MethodFilter} accepts. The context that onMethodEntry returns is handed to onMethodExit.
 * The instrumented code calls back through static methods of this class, so it must be visible
 * to the class loader of the instrumented class.
 */
public abstract class SimpleTraceTransformer implements ClassFileTransformer {

   private static final Logger logger = LogR.getLogger(SimpleTraceTransformer.class.getName());
   /**
    * The owner of the static calls woven into instrumented methods.
    */
   private static final String OWNER = Type.getInternalName(SimpleTraceTransformer.class);
   /** The transformers whose calls were put into classes, by index (the instrumented code holds the index). */
   private static final List<SimpleTraceTransformer> transformers = new CopyOnWriteArrayList<>();

   /** Chooses the methods of a class to trace. */
   public interface MethodFilter {
      boolean accept(int access, String name, String desc);
   }

   /**
    * The filter for the methods of the class (internal name, with '/'), or null to leave the
    * class as it is.
    */
   public abstract MethodFilter getMethodFilter(ClassLoader loader, String className);

   /** Called at the start of a traced method; returns the context given to onMethodExit. */
   public abstract Object onMethodEntry(String className, String methodName, String methodSignature);

   /** Called when a traced method returns or throws. */
   public abstract void onMethodExit(Object context);

   @Override
   public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
         ProtectionDomain protectionDomain, byte[] classfileBuffer) {
      if (className == null) {
         // Classes without a name are left unchanged.
         return null;
      }
      try {
         final MethodFilter filter = getMethodFilter(loader, className);
         if (filter == null) {
            return null;
         }
         // The index is fixed before rewriting, so every method of this class calls back into this
         // transformer.
         final int index = indexOf(this);
         ClassReader reader = new ClassReader(classfileBuffer);
         // COMPUTE_FRAMES needs common superclasses, which ASM loads through getClassLoader. The
         // class's own loader finds its types; the system loader stands in for the bootstrap
         // loader (null).
         ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected ClassLoader getClassLoader() {
               return loader != null ? loader : ClassLoader.getSystemClassLoader();
            }
         };
         reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
               MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
               // Abstract and native methods have no code to wrap, and static initializers are
               // never traced.
               if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 || name.equals("<clinit>")
                     || !filter.accept(access, name, desc)) {
                  return mv;
               }
               return new TraceAdapter(mv, access, name, desc, index, className);
            }
         }, ClassReader.EXPAND_FRAMES);
         logger.debug("instrumented " + className);
         return writer.toByteArray();
      }
      catch (RuntimeException e) {
         logger.error("Failed to instrument " + className, e);
         return null;
      }
   }

   /**
    * synchronized, so two threads registering the same transformer do not add it twice.
    */
   private static synchronized int indexOf(SimpleTraceTransformer transformer) {
      int index = transformers.indexOf(transformer);
      if (index < 0) {
         transformers.add(transformer);
         index = transformers.size() - 1;
      }
      return index;
   }

   /** Called by instrumented code at method entry. */
   public static Object methodEntry(int index, String className, String methodName, String methodSignature) {
      // The index is one handed out by indexOf, and entries are never removed.
      return transformers.get(index).onMethodEntry(className, methodName, methodSignature);
   }

   /** Called by instrumented code at method exit. */
   public static void methodExit(Object context, int index) {
      transformers.get(index).onMethodExit(context);
   }

   private static class TraceAdapter extends AdviceAdapter {
      private final int index;
      private final String className;
      private final String methodName;
      private final String methodDesc;
      private int contextLocal;

      TraceAdapter(MethodVisitor mv, int access, String name, String desc, int index, String className) {
         super(Opcodes.ASM9, mv, access, name, desc);
         this.index = index;
         this.className = className;
         this.methodName = name;
         this.methodDesc = desc;
      }

      @Override
      protected void onMethodEnter() {
         push(index);
         push(className);
         push(methodName);
         push(methodDesc);
         visitMethodInsn(INVOKESTATIC, OWNER, "methodEntry",
               "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", false);
         // The context is kept in a new local so that every exit can pass it on.
         contextLocal = newLocal(Type.getType(Object.class));
         storeLocal(contextLocal);
      }

      @Override
      protected void onMethodExit(int opcode) {
         // AdviceAdapter runs this before each return and athrow instruction. In a constructor,
         // entry runs after the super or this call.
         loadLocal(contextLocal);
         push(index);
         // The return value or exception on the stack lies below these two pushes and is left
         // untouched.
         visitMethodInsn(INVOKESTATIC, OWNER, "methodExit", "(Ljava/lang/Object;I)V", false);
      }
   }
}
