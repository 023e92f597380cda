package com.pelravex.platform.snmp.configuration;

/**
 * With which to configure (and in return monitor) the system SNMP daemon (i.e. snmpd). Its mode and address can be
 * monitored so that the invoking Management Agent configuration options faithfully represent the system
 * configuration, but also so conflicting modifications to the snmpd.conf do not lead to confusion.
 */
public final class ProxyConfiguration {
	
	public enum Mode { 
		/** Do not forward SNMP queries to the host agent. */
		DISABLED, 
		/** Forward SNMP queries to the host agent. */
		ENABLED 
	}
	
	private boolean udp6;
	private final String address; 
	private String community;
	private Mode mode;
	private int port;

	/**
	 * Public callers can only target localhost. Other addresses come from the package-private
	 * constructor, which is used when a directive is read back from snmpd.conf.
	 */
	public ProxyConfiguration(boolean udp6, Mode agentMode, String community, int port) {
		this(udp6, "localhost", agentMode, community, port);
	}
	
	ProxyConfiguration(boolean udp6, String address, Mode agentMode, String community, int port) {    
		if ( address == null ) {
			throw new IllegalArgumentException("missing address");
		}
		this.udp6 = udp6;
		this.address = address;
		// Goes through the setters so that a null community becomes "" and a null mode is rejected
		// here as well.
		setCommunity(community);
		setMode(agentMode);
		setPort(port);
	}
	
	public boolean getUdp6() {
		return udp6;
	}
	
	public void setUdp6(boolean udp6) {
		this.udp6 = udp6;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getCommunity() {
		return community;
	}
	
	public void setCommunity(String community) {
		this.community = community != null ? community : "";
	}
	
	public Mode getMode() {
		return mode;
	}
	
	public void setMode(Mode mode) {
		if ( mode == null ) {
			throw new IllegalArgumentException("missing mode");
		}
		this.mode = mode;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	@Override
	public boolean equals(Object obj) {
		if ( obj instanceof ProxyConfiguration ) {
			final ProxyConfiguration other = (ProxyConfiguration) obj;
			// community is never null after construction, so it can be dereferenced. All five
			// fields must match, and setConfiguration uses this to decide whether to rewrite the
			// file.
			return udp6 == other.udp6 && address.equals(other.address) && community.equals(other.community) && mode == other.mode && port == other.port;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Uses only fields that equals also compares, so equal objects hash alike. port is
		// mutable, so changing it on an object stored in a hash set loses the entry.
		return address.hashCode() + port;
	}
	
	@Override
	public String toString() {
		return String.format("%s[address=udp%s:%s, subagent mode=%s, community=%s, port=%d]", 
				getClass().getName(), udp6 ? "6" : "", address, mode, community, port
		);
	}
}
