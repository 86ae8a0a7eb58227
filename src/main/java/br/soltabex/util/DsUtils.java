/*
 * Abstract base that creates one ProtocoloResposta per instance and exposes it; subclasses
 * implement ProtocoloResposta().
 */
package br.soltabex.util;

public abstract class DsUtils {
	private ProtocoloResposta resposta = new ProtocoloResposta();

	public ProtocoloResposta getResposta() {
		return resposta;
	}

	public abstract ProtocoloResposta ProtocoloResposta();
}
