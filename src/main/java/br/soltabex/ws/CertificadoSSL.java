/*
 * Mutable holder for the host, port and alias of a certificate; the installer test fills it and
 * passes it to InstalarCertificadoSSL_Teste.instalarCertificado.
 */
package br.soltabex.ws;

public class CertificadoSSL {
	private String host;
	/**
	 * Stays 0 until setPorta is called.
	 */
	private int porta = 0;
	private String alias;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPorta() {
		return porta;
	}

	public void setPorta(int porta) {
		this.porta = porta;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
