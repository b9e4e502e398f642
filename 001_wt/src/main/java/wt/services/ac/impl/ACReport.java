/*
 * Reports which implementations are mapped to which services in a named repository, either from
 * the command line or through the getInfos methods. main turns flag/value pairs into a filter and
 * hands it to getInfos, which configures a ReportBuilder. The builder's process() runs a
 * DefaultServiceLoader against a DefaultACServices whose addImplementation is overridden. Each
 * descriptor it receives that passes skip() is turned into an ApplicationContextInfo by getInfo
 * and added to a shared list. That list is sorted by service, selector, requestor and
 * implementation before it is returned or printed.
 */
package wt.services.ac.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import wt.services.ac.ACServices;
import wt.services.ac.ServiceDescriptor;
import wt.services.ac.ServiceLoader;
import wt.util.WTException;

public class ACReport {
    private static final String DEFAULT_REPOSITORY = "default";

    /**
     * Parses the arguments, picks which columns to print, then prints the mappings. Every path
     * ends in System.exit, with -1 for usage errors and failures and 0 otherwise.
     */
    public static void main(String[] args) {

        String repository = DEFAULT_REPOSITORY;
        String theService = null;
        String theSelector = null;
        boolean isRegex = false;

        Map arguments = processArgs(args);
        // The map is null only when args itself is null; an empty args array gives an empty map
        // and an unfiltered report of the default repository.
        if (arguments != null) {
            for (Map.Entry entry : (Set<Map.Entry>) arguments.entrySet()) {
                String key = (String)entry.getKey();
	            String value = (String)entry.getValue();
	            if ("-rep".equals(key)) {
                    repository = value;
	            } else if ("-svc".equals(key)) {
	                theService = value;
                } else if ("-sel".equals(key)) {
	                theSelector = value;
                } else if ("-regexp".equals(key)) {
                    isRegex = true;
	            } else {
	                // Any flag other than the four known ones ends the program with the usage
	                // text.
	                printUsage();	// Never returns
	            }
        	}
    	}

        // With an exact service filter, every printed row shares the same service, so that column
        // is dropped; the same holds for the selector. For example, "-svc Foo -sel Bar" prints
        // neither column. With -regexp, both columns stay because matching rows can differ.
        boolean includeService = true;
        boolean includeSelector = true;
		try {
            if (null == theService) {
                // A selector filter without a service filter is rejected as a usage error.
                if (null != theSelector) {
					printUsage();
				}
            } else if (!isRegex) {
                includeService = false;
                if (null != theSelector) {
                    includeSelector  = false;
                }
            }

            // An exception from loading or printing dumps its stack trace and exits with -1;
            // otherwise the finally block exits with 0.
            List infos = getInfos(repository, theService, theSelector, isRegex);
            printInfos(infos, includeService, includeSelector);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        } finally {
            System.exit(0);
        }
    }

	/**
	 * Reads arguments as key/value pairs, trimming both, except -regexp, which takes no value and
	 * is stored as "true". For example, ["-svc","A","-regexp","-sel","B"] gives {-svc=A,
	 * -regexp=true, -sel=B}. A repeated key keeps its last value.
	 */
	private static final Map<String, String> processArgs(String[] args) {
	    if (null == args) {
	        return null;
	    }
	    Map<String, String> result = new HashMap<String, String>();
	    String key, value;
	    for (int i = 0; i < args.length;) {
	        key = args[i++].trim();
	        if (key.equals("-regexp")) {
	            result.put(key, "true");
	            continue;
	        }
	        // A flag in the last position has no value to pair with, so usage is printed and the
	        // program exits.
	        if (i == args.length) {
	            printUsage();	// Never returns
	        }
	        value = args[i++].trim();
	        result.put(key, value);
	    }

	    return result;
	}

	private static final void printInfos(List<ApplicationContextInfo> infos, boolean includeService, boolean includeSelector) {
	    if (null == infos || infos.isEmpty()) {
	        System.out.println("No mappings found");
	    } else {
	        final int size = infos.size();
	        // Picks singular or plural, as in "Found 1 mapping" or "Found 3 mappings".
	        System.out.println("Found " + size + ((1 == size) ? " mapping" : " mappings"));
	        for (ApplicationContextInfo info : infos) {
	            System.out.println("\t" + info.toString(includeService, includeSelector));
	        }
	    }
	}

	private static final void printUsage() {
	    System.out.println("ACReport {-svc ServiceName [-sel SelectorName]} [-rep RepositoryName] [-regexp]");
	    System.exit(-1);
	}

	/**
	 * These overloads fill the missing arguments with the default repository, null or false. A
	 * null service or selector means no filter on that field.
	 */
	public static List<ApplicationContextInfo> getInfos() throws WTException {
        return getInfos(DEFAULT_REPOSITORY);
    }

	public static List<ApplicationContextInfo> getInfos(String repository) throws WTException {
		return getInfos(repository, null);
	}

	public static List<ApplicationContextInfo> getInfos(String repository, String service) throws WTException {
		return getInfos(repository, service, null);
	}

	public static List<ApplicationContextInfo> getInfos(String repository, String service, String selector) throws WTException {
		return getInfos(repository, service, selector, false);
	}

	/**
	 * The anonymous builder turns each accepted descriptor into an ApplicationContextInfo. The
	 * list is sorted with compareTo after loading finishes, so callers get a stable order whatever
	 * order the loader used.
	 */
	public static List<ApplicationContextInfo> getInfos(String repository, String service, String selector, boolean regex) throws WTException {
        final List<ApplicationContextInfo> buffer = new ArrayList<ApplicationContextInfo>();

        ReportBuilder wideOpen = new ReportBuilder() {
		    Object process(DefaultServiceDescriptor sd) {
		        return ACReport.getInfo(sd);
		    }
		};

		wideOpen.setRepository(repository);
		wideOpen.setService(service);
		wideOpen.setSelector(selector);
		wideOpen.setRegex(regex);
		wideOpen.setBuffer(buffer);

		wideOpen.process();

		Collections.sort(buffer);
		return buffer;
    }

	/******************************************************************************
	 * ApplicationContextInfo
	 */

    public static class ApplicationContextInfo implements Comparable<ApplicationContextInfo> {
        private String service;
		private String requestor;
		private String selector;
		private String type;
		private String fileName;
		private int priority;
		private String implementation;
		private int cardinality;

        public String getService() {
            return service;
        }

        public void setService(String service) {
            this.service = service;
        }

        public String getSelector() {
            return selector;
        }

        public void setSelector(String selector) {
            this.selector = selector;
        }

        public String getRequestor() {
            return requestor;
        }

        public void setRequestor(String requestor) {
            this.requestor = requestor;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public String getImplementation() {
            return implementation;
        }

        public void setImplementation(String implementation) {
            this.implementation = implementation;
        }

        public int getCardinality() {
            return cardinality;
        }

        public void setCardinality(int cardinality) {
            this.cardinality = cardinality;
        }

		/**
		 * Equality uses the same four fields as compareTo. Type, fileName, priority and
		 * cardinality are ignored, so two entries that differ only in those count as equal.
		 */
		@Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ApplicationContextInfo)) {
                return false;
            }
            ApplicationContextInfo that = (ApplicationContextInfo)obj;
            return (eq(this.service, that.service) &&
                    eq(this.selector, that.selector) &&
                    eq(this.requestor, that.requestor) &&
                    eq(this.implementation, that.implementation));
        }

        private static boolean eq(Object one, Object two) {
            if (null == one) {
                return (null == two);
            }
            return one.equals(two);
        }

		/**
		 * Orders by service, then selector, then requestor, then implementation, moving to the
		 * next field only when the earlier ones tie.
		 */
		public int compareTo(ApplicationContextInfo that) {
			int result = comp(this.service, that.service);
			if (0 == result) {
				result = comp(this.selector, that.selector);
			}
			if (0 == result) {
				result = comp(this.requestor, that.requestor);
			}
			if (0 == result) {
				result = comp(this.implementation, that.implementation);
			}

			return result;
		}

		/**
		 * Null sorts after any non-null value: comp(null, "a") is 1 and comp("a", null) is -1; two
		 * nulls tie at 0.
		 */
		private static int comp(Comparable left, Comparable right) {
			int result = 0;
			if (null == left) {
				if (null != right) {
					result = 1;
				}
			} else if (null == right) {
				result = -1;
			} else {
				result = left.compareTo(right);
			}

			return result;
		}

		public String toString() {
		    return this.toString(true, true);
		}

		/**
		 * Service and selector are left out when the caller says the filter already fixes them.
		 * Requestor, implementation and fileName are always printed, and a null field appears as
		 * "null" inside the quotes.
		 */
		public String toString(boolean incService, boolean incSelector) {
		    StringBuilder info = new StringBuilder();
            if (incService) {
                info.append("service=\"").append(this.service).append("\" ");
            }
            if (incSelector) {
                info.append("selector=\"").append(this.selector).append("\" ");
            }
            info.append("requestor=\"").append(this.requestor)
					.append("\" implementation=\"").append(this.implementation)
					.append("\" fileName=\"").append(this.fileName).append("\"");
            return info.toString();
		}
    }

	/******************************************************************************
	 * ReportBuilder
	 */

    static abstract class ReportBuilder {
        String repository;
        String service;
        String selector;
        /**
         * Set only in regex mode, and only for the filters that are non-null; skip() treats a null
         * pattern as no filter.
         */
        Pattern servicePattern;
        Pattern selectorPattern;
        boolean regex;
        List buffer;

		String getRepository() {
	        return this.repository;
	    }

	    void setRepository(String repository) {
	        this.repository = repository;
	    }

	    String getService() {
	        return this.service;
	    }

	    /**
	     * A blank or whitespace-only service is turned into null, so it filters nothing. The
	     * selector is stored as given.
	     */
	    void setService(String service) {
	        this.service = service;
	        if (null != this.service && "".equals(this.service.trim())) {
	            this.service = null;
	        }
	    }

    	String getSelector() {
	        return this.selector;
	    }

	    void setSelector(String selector) {
	        this.selector = selector;
	    }

	    List getBuffer() {
	        return this.buffer;
	    }

	    void setBuffer(List buffer) {
	        this.buffer = buffer;
	    }

	    boolean isRegex() {
	        return this.regex;
	    }

	    void setRegex(boolean regex) {
	        this.regex = regex;
	    }


	    /**
	     * Patterns are compiled before loading, so a bad expression fails as a WTException before
	     * any service is read.
	     */
	    final void process() throws WTException {
	        if (this.regex) {
    	        try {
        	        if (null != this.service) {
                   		this.servicePattern = Pattern.compile(this.service);
                    }
                	if (null != this.selector) {
            	        this.selectorPattern = Pattern.compile(this.selector);
                	}
	               } catch (PatternSyntaxException pse) {
    	            throw new WTException(pse, "Couldn't create regex expression");
	    	    }
	        }
        	// The anonymous DefaultACServices reads the buffer and service through these final
        	// locals. It returns true for skipped descriptors as well as added ones.
        	final List fbuffer = this.buffer;
        	final String fservice = this.service;
        	ACServices services = new DefaultACServices() {
            	public boolean addImplementation(ServiceDescriptor serviceDescriptor) {
                	if (ReportBuilder.this.skip(serviceDescriptor)) {
                    	return true;
                	}
                	fbuffer.add(ReportBuilder.this.process((DefaultServiceDescriptor)serviceDescriptor));
                	return true;
            	}
        	};

		    try {
        	    // Any failure while naming the context or loading is wrapped in a single
        	    // WTException.
        	    services.setContextName(this.repository);
                ServiceLoader loader = new DefaultServiceLoader();
                loader.setServices(services);
                loader.load();
 	       } catch (Exception e) {
    	        throw new WTException(e, "Unable to load services");
        	}
    	}

    	/**
    	 * Returns true when the descriptor fails any active filter. The selector goes through
    	 * String.valueOf, so a null selector is compared as the text "null".
    	 */
    	boolean skip(ServiceDescriptor sd) {
    	    final String sdService = sd.getServiceName();
    	    final String sdSelector = String.valueOf(sd.getSelector());

        	if (this.regex) {
            	// matches() needs the whole name to match. The pattern "Foo" rejects "FooBar",
            	// while "Foo.*" accepts it.
            	if (null != this.servicePattern && !this.servicePattern.matcher(sdService).matches()) {
                	return true;
            	}
            	if (null != this.selectorPattern && !this.selectorPattern.matcher(sdSelector).matches()) {
                	return true;
            	}
        	} else {
            	// Without -regexp, comparison is exact and case-sensitive through equals.
            	if (null != this.service && !this.service.equals(sdService)) {
                	return true;
            	}
            	if (null != this.selector && !this.selector.equals(sdSelector)) {
                	return true;
            	}
        	}
        	return false;
    	}

		abstract Object process(DefaultServiceDescriptor sd);
	}

	/**
	 * Copies descriptor fields into a report row, trimming the service and requestor names.
	 */
	private static ApplicationContextInfo getInfo(DefaultServiceDescriptor descriptor) {
    	ApplicationContextInfo result = new ApplicationContextInfo();
      	result.setService(descriptor.getServiceName().trim());
      	Object _selector = descriptor.getSelector();
      	// A selector equal to the string "null" leaves the row's selector unset, so it prints as
      	// null and sorts last.
      	if (!_selector.equals("null")) {
      		result.setSelector(String.valueOf(_selector));
      	}
      	result.setRequestor(descriptor.getRequestorName().trim());
      	String type = "service";
      	// An entry type of 1 is labelled "resource"; every other value is labelled "service".
      	if (descriptor.getEntryType() == 1) {
      		type = "resource";
      	}
      	result.setType(type);
      	result.setFileName(descriptor.getFileName());
      	result.setPriority(descriptor.getPriority());
      	result.setImplementation(String.valueOf(descriptor.getImplementation()));
      	// A descriptor cardinality of 0 is stored as 1; other values are not copied, so the field
      	// keeps its default.
      	if (descriptor.getCardinality() == 0) {
      		result.setCardinality(1);
      	}

      	return result;
	}
}
