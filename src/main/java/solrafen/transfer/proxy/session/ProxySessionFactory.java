/*
 * Maps URI schemes to proxy session classes and builds sessions from them by reflection. The
 * registry of accepted protocols comes from a properties file or class resource, with the built-in
 * defaults appended after it, or from the defaults alone when nothing could be loaded. The
 * constructor asks every protocol to load its class once. createProxySession then picks a class by
 * the plugin query option, scheme or alias, and calls its four-argument constructor. The static
 * initializeService and destroyService hooks of each loaded class run through
 * initializeSessionServices and destroySessionServices.
 */
package solrafen.transfer.proxy.session;

import solrafen.frameworks.remote.QueryOptions;
import solrafen.transfer.proxy.TrapServices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProxySessionFactory {
	private static final Logger sLog = LoggerFactory.getLogger(ProxySessionFactory.class);
	
	/**
	 * Serves both as the name of the system property that points at the registry and as its
	 * default path when that property is unset.
	 */
	static final String SESSION_REGISTRY_PROPERTIES = "sessionRegistry.prop";
	
	/**
	 * Optional public static no-argument method, declared on the session class itself, whose
	 * returned Set<String> gives extra schemes for a default protocol.
	 */
	private static final String GET_ALIASES_METHOD_NAME = "getAcceptedAliases";
	/**
	 * Registry keys take the form "<scheme>.session=<class name>", with an optional
	 * "<scheme>.props=<value>" passed to the session constructor.
	 */
	private static final String PROP_PROXY_SESSION_PROTOCOL_SUFFIX = ".session";
	private static final String PROP_PROXY_SESSION_PROPS_SUFFIX = ".props";
	
	/**
	 * Matched as a plain substring of the raw query before the query is parsed, which is only a
	 * quick filter.
	 */
	private static final String PLUGIN_QUERY = "plugin"; 
				
	/**
	 * Only class names are held here, so no session class is loaded until loadProxySessionClass
	 * runs; the second argument appears only in warning messages.
	 */
	private static final LazyProxySession S3_PROXYSESSION_CLASS = 
			createLazyProxySession("solrafen.transfer.proxy.session.S3ProxySession", "S3");
	private static final LazyProxySession AZU_PROXYSESSION_CLASS = 
			createLazyProxySession("solrafen.transfer.proxy.session.AzureProxySession", "Azure");
	private static final LazyProxySession SWIFT_PROXYSESSION_CLASS = 
			createLazyProxySession("solrafen.transfer.proxy.session.SwiftProxySession", "Swift");
	private static final LazyProxySession GS_PROXYSESSION_CLASS = 
			createLazyProxySession("solrafen.transfer.proxy.session.GSProxySession", "GS");
	private static final LazyProxySession LIMELIGHT_PROXYSESSION_CLASS = 
			createLazyProxySession("solrafen.transfer.proxy.session.LimelightProxySession", "Limelight");	
	private static final LazyProxySession HDFS_PROXYSESSION_CLASS = 
			createLazyProxySession("solrafen.transfer.proxy.session.HdfsProxySession", "HDFS");
	private static final LazyProxySession PLUGIN_PROXYSESSION_CLASS = 
			createLazyProxySession("solrafen.transfer.proxy.session.PluginProxySession", "--");
	private static final LazyProxySession OSS_PROXYSESSION_CLASS =
			createLazyProxySession("solrafen.transfer.proxy.session.OssProxySession", "OSS");
	private static final LazyProxySession AZURE_FILES_PROXYSESSION_CLASS = 
					createLazyProxySession("solrafen.transfer.proxy.session.AzureFilesProxySession", "Azure-files");	
	private static final LazyProxySession ADL_PROXYSESSION_CLASS = 
			createLazyProxySession("solrafen.transfer.proxy.session.AdlProxySession", "ADL");
	private static final LazyProxySession ICOS_PROXYSESSION_CLASS = 
					createLazyProxySession("solrafen.transfer.proxy.session.IcosProxySession", "ICOS");	
		
	private static class LazyProxySession {
		private final String mClassName;
		private final String mProtName;
		
		LazyProxySession(String pClassName, String pProtName) {
			if (pClassName == null || pProtName == null) throw new IllegalArgumentException("Null parameter not allowed");
			mClassName = pClassName;
			mProtName = pProtName;
		}
		
		String getClassName() { return mClassName; }
		String getProtocolName() { return mProtName; }
	}
	
	private static LazyProxySession createLazyProxySession(String pClassName, String pProtocolName) {
		return new LazyProxySession(pClassName, pProtocolName);
	}
	
	/**
	 * Stands in for an invalidated entry: the scheme still matches, but it reports no class and no
	 * aliases, so createProxySession only warns and moves on, and the service hooks skip it.
	 */
	private static class NullProtocol implements AcceptedProtocol {
		private final String mScheme;
		
		NullProtocol(String pScheme) {
			mScheme = pScheme;
		}
		
		@Override
		public String[] getSchemes() {
			return new String[] { mScheme };
		}

		@Override
		public String getScheme() {
			return mScheme;
		}

		@Override
		public String getProxySessionClassName() {
			return null;
		}

		@Override
		public Class<? extends ProxySession> getProxySessionClass() {
			return null;
		}

		@Override
		public Class<? extends ProxySession> loadProxySessionClass(TrapServices pServices) {
			return null;
		}
		
		@Override
		public boolean acceptAlias(String pScheme) {
			return false;
		}

		@Override
		public String getProperties() {
			return null;
		}
	}

	/**
	 * The array is fixed in size at load time, but invalidateProtocol replaces its entries in
	 * place, so callers holding the result of acceptedProtocols() see those changes.
	 */
	static class LoadedSessionRegistry implements ProxySessionRegistry {
		private final AcceptedProtocol[] mProtocols;
		
		LoadedSessionRegistry(InputStream pIs) throws Exception {
			mProtocols = load(pIs);
		}
		
		private final AcceptedProtocol[] load(InputStream pIs) throws IOException {
			List<AcceptedProtocol> result = new ArrayList<AcceptedProtocol>();
			
			Properties props = new Properties();
			props.load(pIs);
			
			// Properties hands back names in no set order, so loaded entries are in arbitrary
			// order among themselves, yet they all come before the appended defaults and win the
			// first match in createProxySession.
			Enumeration<String> names =  (Enumeration<String>) props.propertyNames();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				if (name.endsWith(PROP_PROXY_SESSION_PROTOCOL_SUFFIX)) {
					Class<?> clzz = null;
					try {
						// A missing class is logged and skipped, but a class that is not a
						// ProxySession aborts the whole load; loadProxySessionRegistry catches
						// that, and only the defaults are used.
						clzz = Class.forName(props.getProperty(name));
					}
					catch (ClassNotFoundException e) {
						sLog.error(
							"For session ["  + name +
							"], class [" + props.getProperty(name) + "] couldn't launch because: " +
							e);
						continue;
					}
					if (!ProxySession.class.isAssignableFrom(clzz)) throw new IllegalArgumentException("Not a proxy session class: " + clzz);
					
					// Example: key "azu.session" gives protocol "azu", which then looks up
					// "azu.props"; when that key is absent the properties are null.
					final String protocol = name.substring(0, name.length() - (PROP_PROXY_SESSION_PROTOCOL_SUFFIX.length()));
					final String properties = props.getProperty(protocol + PROP_PROXY_SESSION_PROPS_SUFFIX);
					
					result.add(new Protocol(
						protocol,
						(Class<? extends ProxySession>)clzz, properties));
				}
			}
			
			// Append the default protocols too.
			result.addAll(Arrays.asList(defaultProxySessionRegistry().acceptedProtocols()));
			
			if (sLog.isDebugEnabled()) sLog.debug("Loaded accepted [" + result.size() + "] protocols.");
			
			return result.toArray(new AcceptedProtocol[result.size()]);
		}
		
		public AcceptedProtocol[] acceptedProtocols() { return mProtocols; }
		
		/**
		 * Compares ignoring case and replaces every matching entry, appended default entries
		 * included, not just the first one.
		 */
		void invalidateProtocol(String pScheme) {
			for (int i = 0;  i < mProtocols.length;  i++) {
				final AcceptedProtocol p = mProtocols[i];
				if (p.getScheme().equalsIgnoreCase(pScheme)) {
					mProtocols[i] = new NullProtocol(pScheme);
					sLog.info("Invalidated [" + pScheme + "], was using class [" + p.getProxySessionClass() + "]");
				}
			}
		}
		
		/**
		 * The class is fixed when the registry loads, so loadProxySessionClass returns it
		 * unchanged and no aliases are ever accepted.
		 */
		private static class Protocol implements AcceptedProtocol {
			private final String mScheme; 
			private final Class<? extends ProxySession> mProxyClass;
			private final String mProps;
			
			Protocol(String pScheme, Class<? extends ProxySession> pProxyClass, String pProps) {
				mScheme = pScheme;
				mProxyClass = pProxyClass;
				mProps = pProps;
			}
			
			@Override
			public String[] getSchemes() {
				return new String[] { mScheme };
			}
			
			public String getScheme() {
				return mScheme;
			}

			@Override
			public Class<? extends ProxySession> getProxySessionClass() {
				return mProxyClass;
			}
			
			public Class<? extends ProxySession> loadProxySessionClass(TrapServices pServices) {
				return mProxyClass;
			}

			@Override
			public String getProxySessionClassName() {
				return mProxyClass.getName();
			}
			
			@Override
			public boolean acceptAlias(String pScheme) {
				return false;
			}

			@Override
			public String getProperties() {
				return mProps;
			}
			
			public String toString() {
				return "Protocol - scheme: " + mScheme + ", class: " + mProxyClass + ", props: " + mProps;
			}
		}
	}
	
	interface ProxySessionRegistry {
		AcceptedProtocol[] acceptedProtocols();
	}
	
	/**
	 * getScheme is the single primary scheme that matching uses, while getSchemes from
	 * StorageDescriptor may add aliases.
	 */
	interface AcceptedProtocol extends ProxySessionManager.StorageDescriptor {
		String getScheme();
		String getProxySessionClassName();
		Class<? extends ProxySession> getProxySessionClass();
		Class<? extends ProxySession> loadProxySessionClass(TrapServices pServices);
		boolean acceptAlias(String pScheme);
		String getProperties();
	}
		
	/**
	 * The defaults are used only when loadProxySessionRegistry returns null, which covers every
	 * load failure.
	 */
	static ProxySessionRegistry initializeRegistry() {
		ProxySessionRegistry result = loadProxySessionRegistry();
		if (result == null) {
			result = defaultProxySessionRegistry();
			if (sLog.isDebugEnabled()) sLog.debug("Default accepted protocols: [" + result.acceptedProtocols().length + "]");
		}
		
		if (result == null) throw new IllegalStateException("No protocol registry found.");
		
		return result;
	}
	
	// We'll look at where the registry is pointing: a file first, then a class resource.
	private static ProxySessionRegistry loadProxySessionRegistry() {
		ProxySessionRegistry result = null;
		
		// With the property unset, this tries a file named sessionRegistry.prop in the working
		// directory, then a resource of that name resolved relative to this class's package.
		String registry = System.getProperty(SESSION_REGISTRY_PROPERTIES, SESSION_REGISTRY_PROPERTIES);
		if (sLog.isTraceEnabled()) sLog.trace("Proxy session factory registry [" + registry + "]");
		try {
			URL url = null;
			File f = new File(registry);
			if (f.exists()) url = f.toURI().toURL();
			if (sLog.isTraceEnabled()) sLog.trace("Proxy session factory registry (file) [" + url + "]");
			
			if (url == null) {
				url = ProxySessionFactory.class.getResource(registry);
				if (sLog.isTraceEnabled()) sLog.trace("Proxy-session-factory registry url [" + url + "]");
			}
			
			if (url != null) {
				result = new LoadedSessionRegistry(url.openStream());
			}
		}
		catch (Throwable t) {
			// Any failure, a bad stream or a non-session class, is printed and leaves the result
			// null, so the defaults take over.
			t.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Enum values() returns a new array on each call, so the constants are shared but the array is
	 * not, and replacing its entries has no lasting effect.
	 */
	private static ProxySessionRegistry defaultProxySessionRegistry() {
		return new ProxySessionRegistry() {			
			@Override
			public AcceptedProtocol[] acceptedProtocols() {
				return DefaultProtocols.values();
			}
		};
	}
	
	/**
	 * getMethod sees only public methods, inherited ones too, so the declaring-class check rejects
	 * an inherited method. A non-static or inherited method, or one that fails, yields null
	 * aliases.
	 */
	private static Set<String> findAcceptedAliases(Class<? extends ProxySession> pClass) {
		if (pClass == null) return null;
		
		try {
			final Method m = pClass.getMethod(GET_ALIASES_METHOD_NAME, (Class[])null);
			if (m == null) return null;
			if (!Modifier.isStatic(m.getModifiers())) return null;
			if (m.getDeclaringClass() != pClass) return null;
			
			return (Set<String>)m.invoke(null, (Object[])null);
		}
		catch (NoSuchMethodException ignored) { if (sLog.isTraceEnabled()) sLog.trace("" + ignored); }
		catch (Throwable t) {
			sLog.warn("Error accessing method [" + GET_ALIASES_METHOD_NAME + "] on class [" + pClass + "]: " + t);
		}
		
		return null;
	}
	
	/**
	 * Enum constants are process-wide, so the class and aliases they hold are shared by every
	 * factory and are reloaded each time a factory is constructed.
	 */
	enum DefaultProtocols implements AcceptedProtocol {		
		S3("s3", S3_PROXYSESSION_CLASS, "S3ProxySession.props"),
		AZU("azu", AZU_PROXYSESSION_CLASS, "AzureProxySession.props"),
		SWIFT("swift", SWIFT_PROXYSESSION_CLASS, "SwiftProxySession.props"),
		LIMELIGHT("limelight", LIMELIGHT_PROXYSESSION_CLASS, "LimelightProxySession.props"),
		GS("gs", GS_PROXYSESSION_CLASS, "GsProxySession.props"),
		HDFS("hdfs", HDFS_PROXYSESSION_CLASS, "HdfsProxySession.props"),
		OSS("oss", OSS_PROXYSESSION_CLASS, "OssProxySession.props"),
		AZURE_FILES("azure-files", AZURE_FILES_PROXYSESSION_CLASS, "AzureFilesProxySession.prop"),
		ADL("adl", ADL_PROXYSESSION_CLASS, "AdlProxySession.props"),
		ICOS("icos", ICOS_PROXYSESSION_CLASS, "IcosProxySession.props"),
		/**
		 * "--" cannot be a URI scheme, which must begin with a letter, so this entry is reached
		 * only through isPlugin.
		 */
		PLUGINS("--", PLUGIN_PROXYSESSION_CLASS, "PluginProxySession.props");
		
		private final String mScheme;
		private final LazyProxySession mLazyProxySession;
		private final String mProps;
		/**
		 * Both stay null until loadProxySessionClass succeeds.
		 */
		private Class<? extends ProxySession> mProxyClass;
		private Set<String> mAliases;
		
		DefaultProtocols(String pScheme, LazyProxySession pLazyProxySession, String pProperties) {
			if (pScheme == null || pScheme.isEmpty()) throw new IllegalArgumentException("Null or empty scheme not allowed");
			if (pLazyProxySession == null) throw new IllegalArgumentException("Null lazy session not allowed");
			mScheme = pScheme;
			mLazyProxySession = pLazyProxySession;
			mProps = pProperties;
			
			if (sLog.isTraceEnabled()) sLog.trace("Created default protocol: " + this);
		}
		
		@Override
		public String getScheme() {
			return mScheme;
		}
		
		/**
		 * The primary scheme comes first, then the aliases in the set's iteration order.
		 */
		@Override
		public String[] getSchemes() {
			ArrayList<String> result = new ArrayList<String>();
			result.add(mScheme);
			if (mAliases != null) {
				for (String s : mAliases) result.add(s);
			}
			return result.toArray(new String[result.size()]);
		}

		@Override
		public String getProxySessionClassName() {
			return mLazyProxySession.getClassName();
		}
		
		@Override
		public Class<? extends ProxySession> loadProxySessionClass(TrapServices pServices) {		
			// PLUGINS, or a call without services, uses the enum's own loader; the rest use the
			// connectors loader and fall back to the enum's loader when that is null.
			ClassLoader cl = this == PLUGINS || pServices == null ?
					getClass().getClassLoader() :
					pServices.getConnectorsClassLoader();
			if (cl == null) cl = getClass().getClassLoader();
			// Only exceptions are caught: a failed lookup keeps any class from an earlier load and
			// logs a warning, while errors raised during linking or initialization propagate.
			try {
				mProxyClass = (Class)Class.forName(mLazyProxySession.getClassName(), true, cl);
				mAliases = findAcceptedAliases(mProxyClass);
			}
			catch (Exception e) {
				sLog.warn("No [" + mLazyProxySession.getProtocolName() + "] proxy session class found.");
			}
			
			return mProxyClass;
		}
		
		@Override
		public Class<? extends ProxySession> getProxySessionClass() { return mProxyClass; }
		
		@Override
		public boolean acceptAlias(String pScheme) {
			// Matching is exact and case-sensitive.
			if (pScheme == null || mAliases == null) return false;
			return mAliases.contains(pScheme);
		}
		
		@Override
		public String getProperties() { return mProps; }
		
		@Override
		public String toString() {
			return 	"Protocol - scheme[" + mScheme + "], " +
					"class [" + mLazyProxySession.getClassName() + "], " +
					"aliases [" + mAliases + "], props [" + mProps + "]";
		}
	}
	
	/**
	 * Example: "?plugin=yes" gives true, while "?plugin=false", "?plugin=FALSE" or a query without
	 * a plugin key gives false; a URI without a query gives false at once.
	 */
	private static boolean isPlugin(SessionKey pKey) {
		if (pKey == null || pKey.getURI().getQuery() == null) return false;
		
		if (pKey.getURI().getQuery().contains(PLUGIN_QUERY)) {
			final Properties props = QueryOptions.withURI(pKey.getURI());
			final String plug = props.getProperty("plugin");
			if (plug == null || plug.equalsIgnoreCase("false")) return false;
			return true;
		}
		
		return false;
	}
	
	private final ProxySessionRegistry mProxySessionRegistry;
	
	ProxySessionFactory(TrapServices pServices) {
		this(initializeRegistry(), pServices);
	}
	
	/**
	 * The registry must not be null, since acceptedProtocols is called on it right away. The load
	 * loop runs before any session can be created, because createProxySession reads only the
	 * already loaded classes.
	 */
	ProxySessionFactory(ProxySessionRegistry pRegistry, TrapServices pServices) {
		mProxySessionRegistry = pRegistry;
		
		if (sLog.isInfoEnabled()) sLog.info("Accepted [" + mProxySessionRegistry.acceptedProtocols().length + "] protocols:\n    " + Arrays.asList(mProxySessionRegistry.acceptedProtocols()));
		
		// Load the classes.
		final AcceptedProtocol[] protocols = mProxySessionRegistry.acceptedProtocols();
		for (AcceptedProtocol prot : protocols) {
			prot.loadProxySessionClass(pServices);
		}
	}
	
	AcceptedProtocol[] getAcceptedProtocols() {
		return mProxySessionRegistry.acceptedProtocols();
	}
	
	/**
	 * The plugin option takes precedence over the scheme. Scheme matching is case-sensitive
	 * against the primary scheme or an alias, and the first match with a loaded class wins;
	 * matches without a class only warn. A URI with no scheme matches nothing, so null is
	 * returned, as it is when the plugin class failed to load.
	 */
	ProxySession createProxySession(TrapServices pServices, SessionKey pKey, SessionConfig pConfig) throws Exception {
		final AcceptedProtocol[] protocols = mProxySessionRegistry.acceptedProtocols();
		
		Class<? extends ProxySession> clzz = null;
		String props = null;
		
		if (isPlugin(pKey)) {
			clzz = DefaultProtocols.PLUGINS.getProxySessionClass();
			props = DefaultProtocols.PLUGINS.getProperties();
		}
		else {		
			for (AcceptedProtocol prot : protocols) {
				if (! prot.getScheme().equals(pKey.getURI().getScheme()) && ! prot.acceptAlias(pKey.getURI().getScheme())) continue;
				clzz = prot.getProxySessionClass();
				if (clzz != null) {
					props = prot.getProperties();
					break;
				}
				else sLog.warn("No 'proxy session' class found for protocol [" + pKey.getURI().getScheme() + "]");
			}
		}
		
		if (clzz != null) {
			// A public constructor with exactly these four parameter types is required, or
			// NoSuchMethodException reaches the caller; exceptions thrown by the constructor
			// arrive wrapped in InvocationTargetException.
			final Constructor<? extends ProxySession> ctor = clzz.getConstructor(
					TrapServices.class,			// pServices, 
					SessionKey.class, 			// pKey, 
					SessionConfig.class,		// pConfig, 
					String.class				// pProps
					);
			ctor.setAccessible(true);
			final ProxySession result = ctor.newInstance(pServices, pKey, pConfig, props);
			return result;
		}
			
		return null;
	}
		
	/**
	 * getDeclaredMethod finds only a no-argument method declared on the class itself. Invoking
	 * with a null target works only for a static method that reflection may call; otherwise the
	 * call throws, and that is logged as a warning.
	 */
	static void initializeSessionService(Class<? extends ProxySession> pClzz) {
		Method m = null;
		try {m = pClzz.getDeclaredMethod("initializeService", (Class[])null); }
		catch (Throwable t) {}
		if (m == null) {
			if (sLog.isTraceEnabled()) sLog.trace("No service initialization method found in [" + pClzz + "]");
			return;
		}
		try { m.invoke(null, (Object[])null); }
		catch (Throwable t) { sLog.warn("Failed to invoke method [" + m + "], error: " + t); }
	}
	
	/**
	 * A class registered under two entries, such as a loaded "s3" entry naming the default S3
	 * class, has its hook run once per entry.
	 */
	void initializeSessionServices() {
		final AcceptedProtocol[] protocols = mProxySessionRegistry.acceptedProtocols();
		for (AcceptedProtocol prot : protocols) {
			if (sLog.isTraceEnabled()) sLog.trace("Initializing service for [" + prot.getScheme() + "], class [" + prot.getProxySessionClassName() + "]");
			final Class<? extends ProxySession> clzz = prot.getProxySessionClass();
			if (clzz == null) {
				if (sLog.isTraceEnabled()) sLog.trace("Service for [" + prot.getScheme() + "], class [" + prot.getProxySessionClassName() + "] not initialized. Continuing..");
				continue;
			}
			initializeSessionService(clzz);
		}
	}
		
	/**
	 * A missing destroyService method and any failure while it runs are both silently ignored, so
	 * every loaded class gets its turn.
	 */
	void destroySessionServices() {
		final AcceptedProtocol[] protocols = mProxySessionRegistry.acceptedProtocols();
		for (AcceptedProtocol prot : protocols) {
			final Class<? extends ProxySession> clzz = prot.getProxySessionClass();
			if (clzz == null) continue;
				
			try {
				final Method m = clzz.getDeclaredMethod("destroyService", (Class[])null);
				m.invoke(null, (Object[])null);
			}
			catch (Throwable t) {
			}
		}
	}
}
