/*
 * Empty type; each DsUtils instance creates and holds one.
 */
package br.soltabex.util;

public class ProtocoloResposta {
}
