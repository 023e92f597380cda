package com.pelravex.platform.snmp.configuration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configures the proxy directive of the system SNMP daemon (snmpd.conf) on Unix-like systems.
 */
public final class UnixConfigurationManager extends ConfigurationManager {
		
	// ... configuration files ...
	
	private static final Logger LOG            = Logger.getLogger("com.pelravex.management.server.ManagementServer.snmp");
	/**
	 * Used for both reading and writing, so every line of snmpd.conf round-trips through the same
	 * charset.
	 */
	private static final String TARGET_ENCODING = "ISO-8859-1";
	
	static { LOG.setLevel(Level.ALL); }

	// ... system files ...

	private static class ProxyDirective {

		/**
		 * Group 1 is the optional lead of '#', spaces or tabs, group 2 is the lazy options text,
		 * and group 3 is the 4547 subtree. For "#proxy -v2c -c public localhost:161
		 * .1.3.6.1.4.1.4547" the groups are "#", "-v2c -c public localhost:161" and
		 * ".1.3.6.1.4.1.4547".
		 */
		private final static Pattern ATTO_PROXY_PATTERN;
		private final static int PROXY_PATTERN_LEAD_COMMENT_GROUP = 1;
		private final static int PROXY_PATTERN_OPTIONS_GROUP      = 2;
		private final static int PROXY_PATTERN_OID                = 3;
		static {
			final String sub_tree = "((?:(?:\\QSNMPv2-SMI::\\E|\\.)?enterprises|\\Q.1.3.6.1.4.1\\E|\\Q1.3.6.1.4.1\\E).4547(\\.[0-9]+)*)";
			ATTO_PROXY_PATTERN = Pattern.compile(
					// start of line
					  "^([# \\t]+)?proxy[ \\t]+"
					+ "((?:.)*?)[ \\t]*"
					+ sub_tree,
					// ignore case
					Pattern.CASE_INSENSITIVE
			);
		}
		
		// options ::= { ('-[\w&&[^C_]]*?c)|'-Cc }<community string>
		private static final Pattern COMMUNITY_OPTION_PATTERN;
		private static final int COMMUNITY_PATTERN_NAME_GROUP = 1;
		private static final int COMMUNITY_PATTERN_CC_GROUP   = 2;
		static {
			// Group 1 is the value after a flag ending in 'c' whose other letters are not 'C';
			// "-v2c -c public" matches only at "-c public". A bare -Cc matches the second
			// alternative, where group 1 is unset.
			final String community = 
				"(?:-[\\w&&[^C_]]*?c[ \\t]*+([^-\\s]+))" +	// normal case
				"|((-Cc))"									// special case for -Cc option
			;
			COMMUNITY_OPTION_PATTERN = Pattern.compile("(?:^|[ \\t]*)(?:" + community + ")");
		}

		// snmpd.conf directive represented by this object
		// name      :== 'proxy'
		// options   :== ( '-v' version ) | ( '-'{ [\w&&[^C]]*?)'c' community ) | ( '-'{ [\w&&[^C]]*?)'Cc' )
		// community == ( !'-' !\s+ ) | ( '-Cc' )
		// where     == udp:ip:port
		// oid       := getRootOid()
		// ::= ^(?:{ options }?)\s*?{ where }\s*?{ oid }$
		private int line = -1;
		private boolean enabled, leadComment;
		private final String options;
		private String community;

		private static final Pattern UDP6_TRANSPORT_PATTERN;
		static {
			// Accepts udp6:, udpv6: and udpipv6: in any case.
			UDP6_TRANSPORT_PATTERN = Pattern.compile("^udp(?:v|ipv)??6:", Pattern.CASE_INSENSITIVE);
		}
		private String transport;
		private String address;
		private int port;
		private String oid;

		/**
		 * Builds a new enabled, uncommented directive whose only option is -v2c. Its line number
		 * stays -1.
		 */
		public ProxyDirective(boolean udp6, String address, int port, String community, String oid) {
			this.setUdp6Transport(udp6);
			this.address = address;
			this.enabled = true;
			this.community = community;
			this.oid = oid;
			this.options = "-v2c";
			this.port = port;
			this.leadComment = false;
		}
		
		// ... extraction ...

		ProxyDirective(Matcher proxyMatcher) {
			String lead = proxyMatcher.group(PROXY_PATTERN_LEAD_COMMENT_GROUP);
			leadComment = lead != null && lead.contains("#");
			// Starts out enabled unless it is commented out. Any later parse failure clears
			// enabled but keeps what was parsed.
			enabled = !leadComment;
			address = "";
			transport = "";
			port = 0;
			String args = proxyMatcher.group(PROXY_PATTERN_OPTIONS_GROUP);
			int split = args.lastIndexOf(' ');
			// The lazy options group leaves trailing blanks to [ \t]*, so split+1 is always in
			// range. If the last space-separated token is an option, the line has no agent
			// address.
			if ( split == -1 || args.length() <= split || args.charAt(split+1) == '-' ) {
				/* -- not a valid proxy entry */
				enabled = false;
			}
			else {
				// From here on, args holds only the options in front of the agent.
				final String agent = args.substring(split+1); args = args.substring(0,split).trim();

				int portSplitIdx = agent.lastIndexOf(':');
				// Target address may be a bare IPv6 address or a valid hostname
				String addr = "";
				Matcher ip6Matcher = UDP6_TRANSPORT_PATTERN.matcher(agent);
				if ( ip6Matcher.find() ) {
					// For "udp6:[::1]:161" the colon after ']' is the port separator, giving addr
					// "[::1]" and port 161. For "udp6:[::1]" the only colons lie inside the
					// brackets, so there is no port. Without brackets, the last colon other than
					// the transport's is taken as the port separator.
					int first = agent.indexOf('['), last = agent.lastIndexOf(']');
					/* if we do not have colons outside of the IPv6 brackets then assume there are none at all */
					if ( portSplitIdx < last || agent.indexOf(':') == portSplitIdx ) { portSplitIdx = -1; }
					/* if there are no brackets then assume the target is an unbracketed IPv6 address */
					if ( (first == -1) && (last == -1) ) {
						if ( portSplitIdx != -1 ) {
							addr = agent.substring(ip6Matcher.end(), portSplitIdx);
						} 
						else {
							addr = agent.substring(ip6Matcher.end());
						}
					}
					// else assume a well-formed IPv6 address encoded inside brackets
					else if ( first != -1 && last != -1 ) {
						// addr keeps its brackets; InetAddress.getByName accepts a bracketed IPv6
						// literal. If only one bracket is present, addr stays "" and the directive
						// is disabled below.
						addr = agent.substring(first, last+1);
					}
					setUdp6Transport(true);
				}
				else {
					// Find first colon from the beginning. If it matches portSplitIdx,
					// then no transport was specified
					int first = 0;
					// Only a lowercase "udp:" prefix is stripped. "udp:localhost:161" gives
					// "localhost" and 161, and "udp:localhost" gives "localhost" with port 0.
					if ( agent.startsWith("udp:") ) {
						first = 4;
						if ( portSplitIdx == 3 ) {
							portSplitIdx = -1;
						}
					} 
					if ( agent.endsWith(":") ) {
						portSplitIdx = -1;
					}
					addr = (portSplitIdx != -1) ? agent.substring(first, portSplitIdx) : agent.substring(first);
					setUdp6Transport(false);
				}

				// If a port was specified, parse what follows the colon
				if ( portSplitIdx != -1 ) {
					try {
						// port stays 0 when no port is given. A non-numeric port disables the
						// directive.
						port = Integer.parseInt(agent.substring(portSplitIdx+1));
					} 
					catch ( NumberFormatException nfe ) {
						// no valid port specified
						LOG.log(Level.WARNING, "Unrecognized host port in proxy directive: " + proxyMatcher.group(0), nfe);
						enabled = false;
					}
				}

				// If we specified an address, verify that it is valid,
				// otherwise disable proxy configuration
				if ( addr.contains(".") || addr.contains(":") ) {
					try {
						final InetAddress inetAddr = InetAddress.getByName(addr);
						if ( inetAddr.isLoopbackAddress() ) {
							address = addr;
						}
					} 
					catch ( UnknownHostException uhe ) {
						LOG.log(Level.WARNING, "Unrecognized host address in proxy directive: " + proxyMatcher.group(0), uhe);
						enabled = false;
					}
				} 
				else {
					// Any other bare name, including "", disables the directive. "localhost" is
					// accepted in any case.
					if ( !addr.equalsIgnoreCase("localhost") ) {
						enabled = false;
					} 
					else {
						address = addr;
					}
				}

				LOG.log(Level.FINE, "The SNMP address is {0}", addr);
			}
			// The OID is read even for an invalid directive, so setConfiguration can still check
			// and replace its root.
			oid = proxyMatcher.group(PROXY_PATTERN_OID);

			// find proxy configuration options
			final Matcher communityMatcher = COMMUNITY_OPTION_PATTERN.matcher(args);
			community = null;

			// Rebuilds options with the community flags removed. The text between matches is
			// copied, and the last community flag wins. A -Cc after a -c resets community to null.
			if ( communityMatcher.find() ) {
				int start, prevEnd = 0;
				final StringBuilder options = new StringBuilder(args.length());
				do {
					options.append(args.substring(prevEnd, communityMatcher.start()));
					options.append(' ');
					start = communityMatcher.start(COMMUNITY_PATTERN_NAME_GROUP);

					// community name present
					if ( start != -1 ) {
						// drop options leading to the community name
						int opt;
						char c;
						// A match may begin with blanks, so this skips ahead to the flag's dash.
						for ( opt = communityMatcher.start(); (c = args.charAt(opt)) != '-'; ++opt) {  }

						// copy mixed-case options preceding the community name
						if ( args.charAt(opt+1) != 'c' ) {
							for ( int i = opt; (c = args.charAt(i)) != 'c'; ++i ) {
								options.append(c);
							}
							options.append(' ');
						}

						// parse community name as potentially escaped token
						StringBuilder comm = new StringBuilder();
						// The value is read from group 1's start by copy_nword, so a quoted or
						// escaped value can run past what the regex captured. The returned offset
						// is where the next copy starts.
						prevEnd = copy_nword(args, start, comm); community = comm.toString().trim();
					}
					// march over both '-Cc' valued and non-valued flags
					else {
						// -Cc takes no value, so only the blanks after it are skipped.
						prevEnd = communityMatcher.end();
						while ( prevEnd < args.length() && Character.isWhitespace(args.charAt(prevEnd)) ) {
							++prevEnd;
						}
						community = null;
					}
				} while (prevEnd < args.length() && communityMatcher.find(prevEnd));

				if ( prevEnd != args.length() ) {
					options.append(args.substring(prevEnd, args.length()));
				}
				this.options = options.toString().trim();
			}
			else {
				this.options = "";
			}

			// ensure we have a non-null community name, and disable if not
			if ( community == null ) {
				// Without a -c value, including the -Cc-only case, the directive is disabled and
				// its community is "".
				community = "";
				enabled = false;
			}
		}

		/**
		 * Returns only the first directive on the line, or null when the line holds none for this
		 * subtree.
		 */
		public static ProxyDirective match(String source) {
			final Matcher proxyMatcher = ATTO_PROXY_PATTERN.matcher(source);
			if ( proxyMatcher.find() ) {
				return new ProxyDirective(proxyMatcher);
			}
			return null;
		}

		/**
		 * Looks only at the lead, so the line counts as enabled even if its address or community
		 * would fail to parse.
		 */
		public static boolean matchesEnabled(String source) {
			final Matcher proxyMatcher = ATTO_PROXY_PATTERN.matcher(source);
			if ( proxyMatcher.find() ) {
				final String lead = proxyMatcher.group(PROXY_PATTERN_LEAD_COMMENT_GROUP);
				return lead == null || !lead.contains("#");
			}
			return false;
		}

		public ProxyConfiguration getConfiguration() {
			final ProxyConfiguration.Mode m = enabled ? ProxyConfiguration.Mode.ENABLED : ProxyConfiguration.Mode.DISABLED;
			// Reports udp6 only when the agent had a udp6 prefix. address may be "", and port may
			// be 0.
			return new ProxyConfiguration(transport.equals("udp6"), address, m, community, port);
		}

		// ... conversion ...

		public String getDirective() {
			// Example: new ProxyDirective(false, "localhost", 161, "public", ATTO_TEXTUAL_OID)
			// gives "proxy -v2c -c public udp:localhost:161 SNMPv2-SMI::enterprises.4547". The
			// port is always written, even when it is 0.
			final StringBuilder sb = new StringBuilder();

			if ( leadComment ) sb.append("#");
			sb.append("proxy ");
			if ( options != null && !options.equals("") ) {
				sb.append(options).append(" ");
			}
			if ( community != null ) {
				sb.append("-c ").append(encodeCommunity(community));
				sb.append(" ");
			}
			else {
				sb.append("-Cc ");
			}

			sb.append(transport).append(':').append(address);
			sb.append(':').append(port);
			sb.append(" ").append(oid);

			return sb.toString();
		}


		// ... properties ...

		public int getLineNumber() {
			return line;
		}

		public void setLineNumber(int line) {
			this.line = line;
		}

		public boolean getLeadComment() {
			return leadComment;
		}

		public void setLeadComment(boolean leadComment) {
			this.leadComment = leadComment;
		}

		public void setCommunity(String community) {
			this.community = community;
		}

		public void setUdp6Transport(boolean udp6) {
			this.transport = udp6 ? "udp6" : "udp";
		}
		
		public void setAddress(String address) {
			this.address = address;
		}
		
		public void setPort(int port) {
			this.port = port;
		}
		
		public String getRootOid() {
			return oid;
		}
		
		public void setRootOid(String oid) {
			this.oid = oid;
		}
		
		@Override
		public String toString() {
			return getDirective();
		}
		
		// ... utility ...

		private static String encodeCommunity(String community) {
			// Escapes quotes, blanks, backslashes and '#', which copy_nword or the config syntax
			// would otherwise interpret, plus a leading '-' so the value is not read as an option.
			// For example, "a b" becomes "a\ b".
			final StringBuilder str = new StringBuilder(community.length() + 4);

			if ( community.startsWith("-") ) {
				str.append('\\');
			}

			for ( int i = 0; i < community.length(); i++ ) {
				final char c = community.charAt(i);

				if ( c == '\'' || c == '"' || c == ' ' || c == '\\' || c == '#' ) {
					str.append('\\');
				}
				str.append(c);
			}
			return str.toString();
		}


		/**
		 * Reads one token from start, which must be below from.length(). A leading ' or " quotes
		 * the token up to the matching quote; otherwise it ends at whitespace. A backslash takes
		 * the next char literally. For "'my pub' x" from 0, it appends "my pub" and returns 9,
		 * past the trailing blank.
		 */
		private static int copy_nword(String from, int start, StringBuilder to) {
			int offset = start;
			char c, quote = from.charAt(start);
			boolean quoted = (quote == '\'' || quote == '"');

			if ( quoted ) ++offset;

			while ( offset < from.length() ) {
				c = from.charAt(offset);

				if ( quoted ) {
					if ( c == quote ) { ++offset; break; }
				}
				else if ( Character.isWhitespace(c) ) {
					break;
				}

				if ( c == '\\' ) {
					if ( offset + 1 < from.length() ) {
						to.append(from.charAt(++offset));
					}
				} 
				else {
					to.append(c);
				}
				++offset;
			}

			// skip trailing whitespace
			while ( offset < from.length() && Character.isWhitespace(from.charAt(offset)) ) {
				++offset;
			}

			return offset;
		}
	}
	
	// ... paths ...
	
	private final File snmpd_conf = getConfigFile();

	// ... daemons ...
	
	/* Checks and refreshes a daemon by signalling it through killall */
	private static class ServiceMonitor extends ConfigurationManager.ServiceMonitor {
		
		// ... state ...
		
		private final static String KILLALL_COMMAND = "/usr/bin/killall";
		
		public ServiceMonitor(File installDirectory, String service) {
			super(installDirectory, service);
		}
	
		// ... interface ...
		
		@Override
		public boolean isRunning() throws IOException {
			// Signal 0 delivers nothing; exit code 0 means at least one process with this name
			// exists.
			return runCommand(KILLALL_COMMAND, "-0", command) == 0;
		}
		
		@Override
		public void refresh() throws IOException {
			// SIGHUP makes the daemon reread its configuration. The exit code is ignored, so a
			// stopped daemon raises no error.
			runCommand(KILLALL_COMMAND, "-HUP", command);
		}
	}
	
	private static final ServiceMonitor SNMPD, TRAPD;
	static {
		// isInstalled looks for /usr/sbin/snmpd and /usr/sbin/snmptrapd.
		final File installDirectory = new File("/usr/sbin/");
		SNMPD = new ServiceMonitor(installDirectory, "snmpd");
		TRAPD = new ServiceMonitor(installDirectory, "snmptrapd");
	}
	
	// ... configuration ...
	
	UnixConfigurationManager() {
		// empty
	}
	
	// ... abstract interface ...
	
	@Override
	public boolean isSnmpServiceInstalled() throws IOException {
		return SNMPD.isInstalled();
	}
	
	@Override
	public boolean isSnmpServiceRunning() throws IOException {
		return SNMPD.isRunning();
	}

	@Override
	public boolean isTrapServiceInstalled() throws IOException {
		return TRAPD.isInstalled();
	}
	
	@Override
	public boolean isTrapServiceRunning() throws IOException {
		return TRAPD.isRunning();
	}
	
	
	@Override
	public void refreshSnmpService() throws IOException {
		SNMPD.refresh();
	}
	
	/**
	 * Gets the snmpd.conf of the current system.
	 * 
	 * @return
	 * 			The contents of the configuration file as a {@link ProxyConfiguration} object, or 
	 * 			<code>null</code> if the {@link ProxyDirective} cannot be parsed from snmpd.conf
	 * @throws IOException
	 * 			If an error occurs reading the configuration file from disk
	 */
	@Override
	public ProxyConfiguration getConfiguration() throws IOException {
		/* snmpd.conf missing; nothing to report */
		if (  !snmpd_conf.isFile() ) return null;
        final List<String> lines = readConfigurationFile(snmpd_conf);
        final ProxyDirective p = getDirective(lines);
        return p != null ? p.getConfiguration() : null;
	}
	
	/**
	 * Sets the system SNMP daemon configuration file to use the given proxy configuration settings.
	 * 
	 * @param configuration
	 * 			The proxy configuration to apply
	 * @return
	 * 			Whether the configuration was actually modified from its previous value
	 */
	@Override
	public boolean setConfiguration(ProxyConfiguration configuration) throws IOException {
		
		// Without a file, disabling is a no-op that returns false, and enabling throws.
		if ( !snmpd_conf.isFile() ) {
			if ( configuration.getMode() == ProxyConfiguration.Mode.ENABLED ) {
				throw new IOException("The configuration file for the system SNMP daemon is missing: " + snmpd_conf.getAbsolutePath());
			}
			return false;
		}
		
		/* 
		 * read in the system configuration and compare its proxy directive with this configuration object;
		 * rewrite the file only if they differ
		 */
		
		final List<String> lines                   = readConfigurationFile(snmpd_conf);
		ProxyDirective directive                   = getDirective(lines);
		final ProxyConfiguration existing          = directive != null ? directive.getConfiguration() : null;
		
		// A missing directive counts as DISABLED, so disabling leaves the file alone when there is
		// no directive.
		final ProxyConfiguration.Mode oldMode      = existing != null ? existing.getMode() : ProxyConfiguration.Mode.DISABLED;
		
		final ProxyConfiguration.Mode newMode      = configuration.getMode();
		final boolean newUdp6                      = configuration.getUdp6();
		final String newAddress                    = configuration.getAddress();
		final String newCommunity                  = configuration.getCommunity();
		final int    newPort                       = configuration.getPort();

		LOG.log(Level.FINE, "Setting proxy configuration... existing directive is {0}", directive);

		// compare changes between new and existing parameters
		boolean modified = oldMode != newMode;

		// Only an enable compares the details; a disable differs from the existing state only by
		// mode.
		if ( newMode == ProxyConfiguration.Mode.ENABLED ) {
			modified |= !configuration.equals(existing);
			if ( directive != null ) {
				// always enforce the ATTO root OID
				final String oid = directive.getRootOid();
				// Sub-identifiers such as ".1.3.6.1.4.1.4547.2" pass the pattern but get rewritten
				// to the textual root.
				if ( !ATTO_TEXTUAL_OID.equals(oid) && !ATTO_NUMERICAL_OID.equals(oid) ) {
					directive.setRootOid(ATTO_TEXTUAL_OID);
					modified = true;
				}
			}
		}

		if ( modified ) {
			LOG.log(Level.FINE, "Configuration is different... attempting to overwrite {0} with {1}", new Object[]{existing, configuration});

			if ( directive != null ) {
				// update existing proxy configuration
				final boolean commentedOut = directive.getLeadComment();

				if ( newMode == ProxyConfiguration.Mode.ENABLED ) {
					// reflect changes
					directive.setLeadComment(false);
					directive.setUdp6Transport(newUdp6);
					directive.setAddress(newAddress);
					directive.setCommunity(newCommunity);
					directive.setPort(newPort);
				}
				else {
					// disable subagent
					directive.setLeadComment(true);
				}				
				// The whole line is regenerated from the parsed fields, so its original spacing
				// and quoting are not kept. The options are kept.
				lines.set(directive.getLineNumber(), directive.getDirective());

				// If the proxy directive was previously disabled, do not disable
				// any existing proxy directives coming afterwards
				if ( !commentedOut ) {
					for ( int i = directive.getLineNumber()+1; i < lines.size(); ++i ) {
						final String line = lines.get(i);
						if ( ProxyDirective.matchesEnabled(line) ) {
							lines.set(i, "# " + line);
						}
					}
				}
			}
			else {
				// append our proxy directive to the end of snmpd.conf
				directive = new ProxyDirective(newUdp6, newAddress, newPort, newCommunity, ATTO_TEXTUAL_OID);
				// A fresh StringBuilder(79) reports capacity 79 and never grows here, so the
				// banner is exactly 79 '#'.
				final StringBuilder banner = new StringBuilder(79);
				for ( int i = 0; i < banner.capacity(); ++i ) {
					banner.append('#');
				}

				lines.add("");
				lines.add(banner.toString());
				lines.add("# ATTO Configuration Tool");
				lines.add(directive.getDirective());
				lines.add("");
			}

			// overwrite the proxy directive in the snmpd.conf
			LOG.log(Level.FINE, "Saving new directive {0}\n", directive.getDirective());
	        saveConfigurationFile(lines);
	        return true;
		} 
		else {
			// otherwise no modifications will be made
			LOG.fine("No difference in proxy configuration");
			return false;
		}
	}

	// ... utility ...

	/* Gets first non-lead-comment directive from the lines, or else returns the first disabled directive found */
	private ProxyDirective getDirective(List<String> lines) {
		// Prefers the first uncommented directive and otherwise takes the first commented one. The
		// recorded line index is what setConfiguration overwrites.
		if ( lines == null || lines.size() == 0 ) return null;

		ProxyDirective disabled = null;
		for ( int i = 0; i < lines.size(); ++i ) {
			final ProxyDirective d = ProxyDirective.match(lines.get(i));
			if ( d != null ) {
				d.setLineNumber(i);
				if ( !d.getLeadComment() ) {
					return d;
				}
				if ( disabled == null ) {
					disabled = d;
				}
			}
		}
		return disabled;
	}
	
	/** Reads in the contents of the distribution-specific configuration file. */
    private List<String> readConfigurationFile(File target) throws IOException {
    	
    	// readLine drops line terminators, so a save writes every line back with the platform
    	// separator.
    	BufferedReader reader = null;
        try {
            final List<String> configuration = new ArrayList<String>();
            final InputStream fis = new FileInputStream(target);
            reader = new BufferedReader(new InputStreamReader(fis, TARGET_ENCODING));
            String line;
            while ( null != (line = reader.readLine()) ) {
                configuration.add(line);
            }
            return configuration;
        }
        finally {
        	try {
                if ( reader != null ) reader.close();
            }
            catch (IOException ioe) {
            	// ignore
            }
        }
    }
    
    private void saveConfigurationFile(List<String> configuration) throws IOException {
        // Write to temp file first in order to mitigate data loss
        // (writes to temp file, deletes old conf, renames temp to conf)
    	File tempTarget = new File(snmpd_conf.getAbsolutePath() + "~");
    	writeConfigurationFile(tempTarget, configuration);
    	if ( !tempTarget.renameTo(snmpd_conf) ) {
    		snmpd_conf.delete();
    		if ( !tempTarget.renameTo(snmpd_conf) ) {
    			throw new IOException("Unable to replace " + snmpd_conf.getAbsolutePath() + " with " + tempTarget.getAbsolutePath());
    		}
    	}
    }
    
    private void writeConfigurationFile(File target, List<String> configuration) throws IOException {
    	
    	LOG.fine("Writing out snmpd.conf");
    	
    	BufferedWriter writer = null;
    	try {
            final OutputStream fos = new FileOutputStream(target);
            writer = new BufferedWriter(new OutputStreamWriter(fos, TARGET_ENCODING));

            for ( String line : configuration ) {
                writer.write(line);
                writer.newLine();
            }
            writer.close();
        }
        finally {
            try {
                if ( writer != null ) writer.close();
            }
            catch (IOException ioe) {
                // ignore
            }
        }
    }
    
    /** Gets the local snmpd.conf expected by the system. */
    private static File getConfigFile() {
    	File f, defaultCfg;
    	
    	// The system property overrides the location. Otherwise /etc/snmpd.conf is used if it is a
    	// regular file, else /etc/snmp/snmpd.conf even if that file is missing, in which case
    	// getConfiguration returns null.
    	String file = System.getProperty("com.pelravex.attomgtd.conf.snmpd");
    	if ( file == null ) {
    		defaultCfg = new File("/etc/", "snmpd.conf");
    		if ( defaultCfg.exists() && defaultCfg.isFile() ) {
    			f = defaultCfg;
    		}
    		else {
    			f = new File("/etc/snmp", "snmpd.conf");
    		}
    		
    	}
    	else {
    		f = new File(file);
    	}
    	
    	return f;
    }
}
