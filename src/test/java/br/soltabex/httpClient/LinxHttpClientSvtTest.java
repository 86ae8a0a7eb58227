package br.soltabex.httpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

import br.soltabex.stub.ServidorStandIn;

public class LinxHttpClientSvtTest {
	private static HttpsServer server;
	private static String base;

	@BeforeClass
	public static void iniciarServidor() throws Exception {
		// Port 0 lets the system choose a free port, so base reads the real port back from the
		// server.
		server = ServidorStandIn.iniciar(0);
		base = "https://localhost:" + server.getAddress().getPort();
		// These properties must be set before the first TLS connection, since the default SSL
		// context reads them when it is first built.
		System.setProperty("javax.net.ssl.trustStore", ServidorStandIn.KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", ServidorStandIn.SENHA);
	}

	@AfterClass
	public static void pararServidor() {
		server.stop(0);
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	private static LinxHttpClientSvt chamar(String url, String metodo, String keyId) throws Exception {
		LinxHttpClientSvt client = new LinxHttpClientSvt();
		client.setUrl(url);
		client.setMetodo(metodo);
		client.setKeyId(keyId);
		client.setSoap("<nome>AÇÃO nº 1 €</nome>");
		client.Call();
		return client;
	}

	// O pom roda os testes com file.encoding=US-ASCII: o € so chega se o corpo vai em UTF-8
	@Test
	public void postEnviaEnvelopeSemAcentos() throws Exception {
		LinxHttpClientSvt client = chamar(base + ServidorStandIn.SERVICO, "POST", "K1");
		assertEquals(200, client.getErrCode());
		assertTrue(client.getErrDescription(), client.getErrDescription().startsWith("POST KeyId=K1 "));
		// Expects Ç, Ã and º to be reduced to plain ASCII (º dropped, so "nº" becomes "n") while €
		// arrives intact.
		assertTrue(client.getErrDescription(), client.getErrDescription().endsWith("corpo=<nome>ACAO n 1 €</nome>"));
	}

	@Test
	public void getEnviaKeyIdNoCabecalho() throws Exception {
		LinxHttpClientSvt client = chamar(base + ServidorStandIn.SERVICO, "GET", "K2");
		assertEquals(200, client.getErrCode());
		assertEquals("{\"metodo\":\"GET\",\"keyId\":\"K2\"}", client.getErrDescription());
	}

	@Test
	public void respostasDeErroGuardamStatusECorpo() throws Exception {
		LinxHttpClientSvt client = chamar(base + ServidorStandIn.SERVICO, "POST", "");
		assertEquals(403, client.getErrCode());
		assertEquals("KeyId ausente", client.getErrDescription());

		// A path outside the SERVICO context gets the HTTP server's built-in 404 page.
		client = chamar(base + "/outro", "GET", "K3");
		assertEquals(404, client.getErrCode());
		assertTrue(client.getErrDescription(), client.getErrDescription().contains("404 Not Found"));

		// A string without a scheme fails before any connection; the client reports -1 and the
		// exception message, which starts with "no protocol".
		client = chamar("nao e uma url", "GET", "K4");
		assertEquals(-1, client.getErrCode());
		assertTrue(client.getErrDescription(), client.getErrDescription().startsWith("no protocol"));
	}
}
