/*
 * Sends one HTTP request over HTTPS, usually a SOAP envelope, and keeps the outcome in fields
 * instead of throwing. Callers fill in url, metodo, keyId, soapAction, contentType and a body
 * given to setSoap, which strips accents, then run Call and read getErrCode and getErrDescription.
 * Call opens the connection, adds the headers, writes the body for any method but GET, and hands
 * the status and reply text, or any exception, to setResposta. Each Call overwrites the outcome of
 * the one before.
 */
package br.soltabex.httpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class LinxHttpClientSvt {
	/**
	 * Holds the HTTP status of the last Call, or -1 when that call ended in an exception; it stays
	 * 0 until the first Call.
	 */
	private int errCode = 0;
	/**
	 * Holds the reply body of the last Call, or the exception message plus stack trace when that
	 * call failed.
	 */
	private String ErrDescription = "";
	private String host;
	private int port = 0;
	private String servico;
	private boolean secure = false;
	private int timeOut = 60;
	private String metodo = "POST";
	private String url;
	private String soap;
	private String keyId = "";
	/**
	 * The default is a pair of double quotes, which is an empty quoted action; Call sends it,
	 * trimmed, as the SOAPAction header on every request.
	 */
	private String soapAction = "\"\"";
	/**
	 * Call sends this, trimmed, as Content-Type only when there is a body, that is, for methods
	 * other than GET.
	 */
	private String contentType = "text/xml; charset=utf-8";
	private String accept = "application/json*";

	/**
	 * Each Call sets this and disconnects it in its finally block.
	 */
	private HttpsURLConnection con;
	
	public void setUrl( String url ) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setServico(String servico) {
		this.servico = servico;
	}

	public String getServico() {
		return servico;
	}

	// Replaces accented characters with plain ASCII letters and drops ordinal indicators
	public void setSoap(String soap) {
		// replaceAll reads its first argument as a regex, but none of these characters is special,
		// so each call swaps every literal occurrence; for example, LIGAÇÃO becomes LIGACAO.
		// Characters not listed here pass through unchanged. A null argument throws
		// NullPointerException before anything is stored.
		soap = soap.replaceAll("Á", "A");
		soap = soap.replaceAll("À", "A");
		soap = soap.replaceAll("Â", "A");
		soap = soap.replaceAll("Ã", "A");
		soap = soap.replaceAll("Ä", "A");
		soap = soap.replaceAll("É", "E");
		soap = soap.replaceAll("È", "E");
		soap = soap.replaceAll("Ê", "E");
		soap = soap.replaceAll("Ë", "E");
		soap = soap.replaceAll("Í", "I");
		soap = soap.replaceAll("Ì", "I");
		soap = soap.replaceAll("Î", "I");
		soap = soap.replaceAll("Ï", "I");
		soap = soap.replaceAll("Ó", "O");
		soap = soap.replaceAll("Ò", "O");
		soap = soap.replaceAll("Ô", "O");
		soap = soap.replaceAll("Õ", "O");
		soap = soap.replaceAll("Ö", "O");
		soap = soap.replaceAll("Ú", "U");
		soap = soap.replaceAll("Ù", "U");
		soap = soap.replaceAll("Û", "U");
		soap = soap.replaceAll("Ü", "U");
		soap = soap.replaceAll("Ç", "C");
		soap = soap.replaceAll("Ñ", "N");
		soap = soap.replaceAll("á", "a");
		soap = soap.replaceAll("à", "a");
		soap = soap.replaceAll("â", "a");
		soap = soap.replaceAll("ã", "a");
		soap = soap.replaceAll("ä", "a");
		soap = soap.replaceAll("é", "e");
		soap = soap.replaceAll("è", "e");
		soap = soap.replaceAll("ê", "e");
		soap = soap.replaceAll("ë", "e");
		soap = soap.replaceAll("í", "i");
		soap = soap.replaceAll("ì", "i");
		soap = soap.replaceAll("î", "i");
		soap = soap.replaceAll("ï", "i");
		soap = soap.replaceAll("ó", "o");
		soap = soap.replaceAll("ò", "o");
		soap = soap.replaceAll("ô", "o");
		soap = soap.replaceAll("õ", "o");
		soap = soap.replaceAll("ö", "o");
		soap = soap.replaceAll("ú", "u");
		soap = soap.replaceAll("ù", "u");
		soap = soap.replaceAll("û", "u");
		soap = soap.replaceAll("ü", "u");
		soap = soap.replaceAll("ç", "c");
		soap = soap.replaceAll("ñ", "n");
		// The ordinal signs are removed, not replaced, so TOMADAº ENGATE becomes TOMADA ENGATE.
		soap = soap.replaceAll("º", "");
		soap = soap.replaceAll("ª", "");
		this.soap = soap;
	}

	public String getSoap() {
		return soap;
	}

	public void setMetodo(String metodo) {
		this.metodo = metodo;
	}

	public String getMetodo() {
		return metodo;
	}

	public int getErrCode() {
		return errCode;
	}

	public String getErrDescription() {
		return ErrDescription;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}

	/**
	 * Handles a completed exchange: it stores the status and body as given and echoes both to
	 * standard output.
	 */
	private void setResposta(int codigo, String description) {
		errCode = codigo;
		ErrDescription = description;
		System.out.println("LinxHttpClientSvt errCode: " + codigo);
		System.out.println("LinxHttpClientSvt ErrDescription: " + description);
	}

	/**
	 * Handles a failed Call. When the throwable has a message, the description is that message, a
	 * period and a space, then each stack frame followed by the platform line separator. Without a
	 * message it falls back to the throwable's toString, which names its class.
	 */
	protected void setResposta(int codigo, Throwable m) {
		errCode = codigo;
		if (m.getMessage() != null) {
			String separador = System.getProperty("line.separator");
			String mensagem = "";
			for (StackTraceElement st : m.getStackTrace()) {
				mensagem += st.toString() + separador;
			}
			ErrDescription = m.getMessage() + ". " + mensagem;
		} else {
			ErrDescription = m.toString();
			if (ErrDescription == null) {
				ErrDescription = "";
			}
		}
		System.out.println("LinxHttpClientSvt errCode: " + errCode);
		System.out.println("LinxHttpClientSvt ErrDescription: " + ErrDescription);
	}
	
	/**
	 * Everything inside is caught and turned into errCode -1, so the declared exceptions do not
	 * reach the caller. Callers must check getErrCode, where a 2xx means success, rather than rely
	 * on a throw. A null url also ends up there, through NullPointerException.
	 */
	public void Call() throws NoSuchAlgorithmException, KeyManagementException, IOException, MalformedURLException {
		System.out.println("LinxHttpClientSvt v.001");
		try {
			System.out.println("LinxHttpClientSvt 2");
			// Passing nulls gives the context the default key and trust managers. The context then
			// becomes the default factory for every HttpsURLConnection created afterwards in the
			// JVM, not just this one. It must be set before openConnection so that this connection
			// picks it up.
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			System.out.println("LinxHttpClientSvt 3 "+url.trim());
			URL urlConexao = new URL( url.trim() );
			// A URL whose scheme isn't https yields a connection that fails this cast, which ends
			// the call with errCode -1.
			con = (HttpsURLConnection) urlConexao.openConnection();
			// KeyId is sent only when a key is set; both branches below produce the same single
			// trimmed header.
			if ( !keyId.isEmpty() ) {
				System.out.println("LinxHttpClientSvt 4 "+(metodo.trim().equals("GET")));
				if (metodo.trim().equals("GET")) {
					System.out.println("LinxHttpClientSvt 5");
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("KeyId", keyId.trim());
					for (String headerKey : headers.keySet()) {
						con.setRequestProperty(headerKey, headers.get(headerKey));
					}
					System.out.println("LinxHttpClientSvt 6");
				} else {
				con.setRequestProperty("KeyId", keyId.trim());
					System.out.println("LinxHttpClientSvt 7");
				}
			}
			System.out.println("LinxHttpClientSvt 8");
			con.setRequestProperty("Accept", "application/json" );
			con.setRequestProperty("SOAPAction", soapAction.trim() );
			System.out.println("LinxHttpClientSvt 9");
			// The method is trimmed but compared case-sensitively. HttpURLConnection rejects a
			// name such as lowercase get with ProtocolException, which ends the call as errCode
			// -1.
			con.setRequestMethod(metodo.trim());
			System.out.println("LinxHttpClientSvt 10");
			// A body is written for every method except GET; a null soap at this point throws and
			// yields errCode -1.
			if (!metodo.trim().equals("GET")) {
				con.setRequestProperty("Content-Type", contentType.trim());
				con.setDoOutput(true);
				// The body is encoded as UTF-8, the charset that contentType declares.
				con.getOutputStream().write(soap.getBytes("UTF-8"));
				System.out.println("LinxHttpClientSvt 11");
			}
			// Reading the status is the step that actually sends the request and waits for the
			// reply.
			int st = con.getResponseCode();
			BufferedReader in = null;
			System.out.println("LinxHttpClientSvt 12 cod "+st);
			// Only a 2xx is read from the input stream; every non-2xx status, 403 included, is read
			// from the error stream, so its body lands in ErrDescription with its real errCode.
			if (st >= 200 && st < 300) {
				System.out.println("LinxHttpClientSvt 13");
				in = new BufferedReader(new InputStreamReader( con.getInputStream(), "UTF-8"));
				System.out.println("LinxHttpClientSvt 14");
			} else {
				System.out.println("LinxHttpClientSvt 15");
				in = new BufferedReader(new InputStreamReader( con.getErrorStream(), "UTF-8"));
				System.out.println("LinxHttpClientSvt 16");
			}
			String linha = "";
			String retorno = "";
			// Lines are trimmed and joined with no separator, so a reply of <a>, a line break and
			// then two spaces and <b> is stored as <a><b>.
			while ((linha = in.readLine()) != null) {
				retorno += linha.trim();
			}
			setResposta(st, retorno);
		} catch (Exception e) {
			setResposta(-1, e);
		} finally {
			// Releases the connection whichever way the call ended.
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Runs one POST against args[0] or the built-in URL, and prints the envelope before and after
	 * setSoap so the substitutions can be compared. The outcome shows only in what setResposta
	 * prints.
	 */
	public static void main(String args[]) throws NoSuchAlgorithmException, KeyManagementException, IOException {
		LinxHttpClientSvt client = new LinxHttpClientSvt();
		client.setSecure(true);
		client.setHost("api-service.example");
		client.setPort(8443);
		client.setServico("/svt/services/SVT");
		client.setUrl(args.length > 0 ? args[0] : "https://api-service.example:8443/svt/services/SVT");
		client.setMetodo( "POST" );
		client.setKeyId("YOUR_KEY_ID");
		
		String soap= "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.ois.toyota.com.br\" xmlns:inp=\"http://input.webservice.ois.toyota.com.br\" xmlns:head=\"http://header.webservice.ois.toyota.com.br\"><soapenv:Body><web:saveAppointment><web:actionCardItem>"+
				   	 "<inp:header><head:build>v10.10.24</head:build><head:dataBaseVersion>v10.10.01</head:dataBaseVersion><head:dealerNumber>0000000</head:dealerNumber><head:environment>PROD</head:environment><head:installationDate>2021-04-06T18:20:17.000Z</head:installationDate><head:servicePack>0</head:servicePack><head:sisdia>true</head:sisdia><head:tsw>true</head:tsw></inp:header>"+
				   	 "<inp:actionDateTime>2021-04-13T12:57:00.000Z</inp:actionDateTime>"+
				   	 "<inp:actionMemo>CLIENTE DISSE QUE VAI AGUARDAR UM POUCO MAIS</inp:actionMemo>"+
				   	 "<inp:actionResult>REA</inp:actionResult>"+
				   	 "<inp:cardNumber>450379</inp:cardNumber>"+
				   	 "<inp:contactForm>TELA</inp:contactForm>"+
				   	 "<inp:actionTarget>LIGAÇÃO VEM BUSCAR O VEÍCULO AMANHÃ. OFERECI CONSÓRCIO. VAI ANALISAR</inp:actionTarget>"+
				   	 "<inp:sequenceNumber>8</inp:sequenceNumber>"+
				   	 "<inp:user>11111111111</inp:user>"+
				   	 "<inp:userName>JOAO DA SILVA</inp:userName>"+
				   	 "</web:actionCardItem></web:saveAppointment></soapenv:Body></soapenv:Envelope>";
		// This envelope is the one that is sent; its part-code holds an º that setSoap removes.
		soap ="<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:svt=\"http://svt.toyota.com.br/\" xmlns:head=\"head\"><soapenv:Body><svt:savePartInvoice>"+
				"<input><header><head:build>v10.10.24</head:build><head:data-base-version>v10.10.01</head:data-base-version><head:dealer-number>0000000</head:dealer-number><head:environment>PROD</head:environment><head:installation-date>2021-04-06T18:20:17.000</head:installation-date><head:service-pack>0</head:service-pack><head:sisdia>true</head:sisdia><head:tsw>true</head:tsw></header>"+
				"<part-code>TOMADAº ENGATE</part-code>"+
				"<part-description>TOMADA ELETRICA PARA ENGATE</part-description>"+
				"<part-cost-price>40.28</part-cost-price>"+
				"<part-effective-price>55.00</part-effective-price>"+
				"<part-charged-price>48.22</part-charged-price>"+
				"<part-genuine>S</part-genuine>"+
				"<sub-group-code>ENG</sub-group-code>"+
				"<quantity>1</quantity>"+
				"<vin>00000000000000000</vin>"+
				"<brand-name>FAMILIA HILUX</brand-name>"+
				"<model-name>HILUX CD DSL 4X4 SRX AT 21/21</model-name>"+
				"<is-toyota-vehicle>S</is-toyota-vehicle>"+
				"<invoice><number>578788</number><creation-date>2021-04-13T15:48:00.000</creation-date></invoice>"+
				"<seller><document-number>22222222222</document-number><name>MARIA SOUZA</name><department>OFICINA</department></seller>"+
				"<external-agent><document-number>33333333333</document-number><name>PEDRO SANTOS</name><department>VEICULOS NOVOS</department></external-agent>"+
				"<service-order><number>342259</number><service-order-items>"+
				"<service-order-item><description>CLIENTE SOLCIITA INST. FRONT BUMPER</description><type>CAI</type></service-order-item>"+
				"<service-order-item><description>CLIENTE SOLCIITA INST. ENGATE 3500 KG</description><type>CAI</type></service-order-item>"+
				"<service-order-item><description>CLIENTE SOLCIITA INST. MODULO DE VIDRO</description><type>CAI</type></service-order-item>"+
				"<service-order-item><description>TOTAL 5895</description><type>CAI</type></service-order-item>"+
				"</service-order-items></service-order></input></svt:savePartInvoice></soapenv:Body></soapenv:Envelope>";
		System.out.println("soap antes:"+ soap);
		client.setSoap(soap);
		System.out.println("soap depois:"+ client.getSoap());
		client.Call();
	}
}
