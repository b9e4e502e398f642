package wt.ixb.publicforapps.contextData;

/**
 * What an export or import runs for: its application context, its fidelity and, on import,
 * the repository the objects last came from.
 */
public class ExportContextData {

   /**
    * All three fields stay null until set, so Importer.getLastKnownRepositoryForMapping returns
    * null until the repository is given.
    */
   private IXApplicationContext ixApplicationContext;
   private IXFidelity ixFidelity;
   private String lastknownRepository;

   public IXApplicationContext getIXApplicationContext() {
      return ixApplicationContext;
   }

   public void setIXApplicationContext(IXApplicationContext context) {
      this.ixApplicationContext = context;
   }

   public IXFidelity getIXFidelity() {
      return ixFidelity;
   }

   public void setIXFidelity(IXFidelity fidelity) {
      this.ixFidelity = fidelity;
   }

   public String getLastknownRepository() {
      return lastknownRepository;
   }

   public void setLastknownRepository(String repository) {
      this.lastknownRepository = repository;
   }
}
