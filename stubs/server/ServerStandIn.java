/*
 * Stand-in for the provider's servers the app calls over HTTPS (activation and configuration,
 * contact check, sign-up, password recovery), which can't be had here. One HTTPS server on
 * 127.0.0.1:443 serves all their host names; its users live in memory, seeded from users.txt, and
 * the sign-up places and free numbers come from places.txt. Every reply is computed from the
 * request and that state. Mails (the sign-up password, password recovery) are printed, not sent.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServerStandIn {

	/** The pre-shared keys of the two configuration replies: activation (sign-in) and the configured launch. */
	static final String ACTIVATION_KEY = "<3DES_KEY_PLACEHOLDER>";
	static final String CONFIG_KEY = "YOUR_KEY";

	public static class User {
		public String username, password, phone, email, domain, sipUser, sipPassword, proxy;

		String configFile() {
			return username + ".xml";
		}
	}

	public static final Map<String, User> users = new LinkedHashMap<>();
	/** type ("country", "province", "city", "number") -> parent key -> key -> name, in file order */
	private static final Map<String, Map<String, Map<String, String>>> places = new HashMap<>();
	private static final Map<String, Map<String, String>> sessions = new HashMap<>();
	private static HttpsServer server;

	public static synchronized void start(String dir, String keyStore, String password) throws Exception {
		if (server != null)
			return;
		load(dir + "/users.txt", dir + "/places.txt");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ServerStandIn::handle);
		server.start();
	}

	static void load(String usersFile, String placesFile) throws IOException {
		for (String[] f : lines(usersFile)) {
			User u = new User();
			u.username = f[0];
			u.password = f[1];
			u.phone = f[2];
			u.email = f[3];
			u.domain = f[4];
			u.sipUser = f[5];
			u.sipPassword = f[6];
			u.proxy = f.length > 7 ? f[7] : "";
			users.put(u.username, u);
		}
		for (String[] f : lines(placesFile))
			places.computeIfAbsent(f[0], k -> new LinkedHashMap<>()).computeIfAbsent(f[1], k -> new LinkedHashMap<>())
					.put(f[2], f[3]);
	}

	private static List<String[]> lines(String file) throws IOException {
		List<String[]> out = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null)
				if (!line.isEmpty() && !line.startsWith("#"))
					out.add(line.split("\\|", -1));
		}
		return out;
	}

	private static void handle(HttpExchange x) throws IOException {
		try {
			String host = x.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			String path = x.getRequestURI().getPath();
			Map<String, String> query = form(x.getRequestURI().getRawQuery());
			byte[] body = x.getRequestBody().readAllBytes();
			if (host.equals("appcfg.example") && path.startsWith("/dms/"))
				configuration(x, path.substring(5));
			else if (host.equals("aphonebk.vendor.example") && path.equals("/v2/Contacts"))
				contacts(x, body);
			else if (host.equals("secure.vendor.example") && path.equals("/sign-up/mobile/getPassword"))
				password(x, form(new String(body, StandardCharsets.UTF_8)));
			else if (host.equals("secure.signup.example") && path.startsWith("/sign-up/mobile/"))
				signUp(x, path.substring(16), query, form(new String(body, StandardCharsets.UTF_8)));
			else
				reply(x, 404, "<error>not found</error>");
		} catch (Exception e) {
			e.printStackTrace();
			reply(x, 500, "<error>" + e + "</error>");
		} finally {
			x.close();
		}
	}

	static void reply(HttpExchange x, int code, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		x.sendResponseHeaders(code, b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}

	static Map<String, String> form(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty())
			return m;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The user whose Basic credentials came with the request, or null after answering 401. */
	private static User authenticate(HttpExchange x) throws IOException {
		String auth = x.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			User u = colon < 0 ? null : users.get(pair.substring(0, colon));
			if (u != null && u.password.equals(pair.substring(colon + 1)))
				return u;
		}
		x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ePhone\"");
		reply(x, 401, "<error>Unauthorized</error>");
		return null;
	}

	// ---------- activation and configuration ----------

	private static void configuration(HttpExchange x, String what) throws Exception {
		User u = authenticate(x);
		if (u == null)
			return;
		String key;
		if (what.equals("ePhoneMobileActivate"))
			key = ACTIVATION_KEY;
		else if (what.equals("ePhoneMobileConfig/" + u.configFile()))
			key = CONFIG_KEY;
		else {
			reply(x, 404, "<error>no such configuration</error>");
			return;
		}
		String xml = "<result><domain>" + esc(u.domain) + "</domain><username>" + esc(u.sipUser) + "</username>"
				+ "<authusername>" + esc(u.sipUser) + "</authusername><password>" + esc(u.sipPassword) + "</password>"
				+ "<proxy>" + esc(u.proxy) + "</proxy><phonenumber>" + esc(u.phone) + "</phonenumber>"
				+ "<configfile>" + esc(u.configFile()) + "</configfile></result>";
		reply(x, 200, Base64.getEncoder().encodeToString(encrypt(key, xml)));
	}

	/** 3DES (ECB, PKCS5) under the key made from the MD5 of the pre-shared key, its first 8 bytes repeated. */
	static byte[] encrypt(String preShared, String text) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest(preShared.getBytes(StandardCharsets.UTF_8));
		byte[] key = new byte[24];
		System.arraycopy(md5, 0, key, 0, 16);
		System.arraycopy(md5, 0, key, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
		return c.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	// ---------- contact check ----------

	private static void contacts(HttpExchange x, byte[] body) throws Exception {
		if (authenticate(x) == null)
			return;
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		NodeList all = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getElementsByTagName("*");
		StringBuilder sb = new StringBuilder("<ActivePhoneBook>");
		for (int i = 0; i < all.getLength(); i++) {
			Element contact = (Element) all.item(i);
			if (!local(contact.getTagName()).equals("Contacts"))
				continue;
			String id = "";
			for (int a = 0; a < contact.getAttributes().getLength(); a++)
				if (local(contact.getAttributes().item(a).getNodeName()).equals("id"))
					id = contact.getAttributes().item(a).getNodeValue();
			User match = null;
			NodeList items = contact.getElementsByTagName("*");
			for (int k = 0; k < items.getLength() && match == null; k++)
				match = userOf(local(((Element) items.item(k)).getTagName()), items.item(k).getTextContent().trim());
			sb.append("<Contacts id=\"").append(esc(id)).append("\"><ePhone>").append(match != null).append("</ePhone>")
					.append("<phoneNumber>").append(match == null ? "" : esc(match.phone)).append("</phoneNumber></Contacts>");
		}
		reply(x, 200, sb.append("</ActivePhoneBook>").toString());
	}

	private static String local(String name) {
		return name.substring(name.indexOf(':') + 1);
	}

	static String lastTen(String number) {
		String digits = number.replaceAll("\\D", "");
		return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
	}

	private static User userOf(String kind, String value) {
		for (User u : users.values()) {
			if (kind.equals("emailAddress") && u.email.equalsIgnoreCase(value))
				return u;
			if (kind.equals("phoneNumber") && !value.isEmpty() && lastTen(u.phone).equals(lastTen(value)))
				return u;
		}
		return null;
	}

	// ---------- password recovery ----------

	private static void password(HttpExchange x, Map<String, String> form) throws IOException {
		String who = form.getOrDefault("usernameOrPhoneNumber", "").trim();
		for (User u : users.values()) {
			if (u.username.equalsIgnoreCase(who) || (!lastTen(who).isEmpty() && lastTen(u.phone).equals(lastTen(who)))) {
				mail(u.email, "Your ePhone password", "Username: " + u.username + "\nPassword: " + u.password);
				reply(x, 200, "<result><sendEmail>success</sendEmail></result>");
				return;
			}
		}
		reply(x, 200, "<result><error>No account has the user name or phone number " + esc(who) + ".</error></result>");
	}

	static void mail(String to, String subject, String text) {
		System.out.println("server: mail to " + to + ": " + subject + "\n" + text);
	}

	// ---------- sign-up ----------

	private static void signUp(HttpExchange x, String step, Map<String, String> query, Map<String, String> form)
			throws IOException {
		Map<String, String> session = session(x);
		if (step.equals("try") && x.getRequestMethod().equals("GET")) {
			reply(x, 200, list("countries", places("country", "")));
		} else if (step.equals("try")) {
			List<String> errors = new ArrayList<>();
			String email = form.getOrDefault("email", ""), name = form.getOrDefault("username", "");
			String country = form.getOrDefault("country", ""), phone = form.getOrDefault("cellphone", "");
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				errors.add("The e-mail address is not valid.");
			for (User u : users.values())
				if (u.email.equalsIgnoreCase(email))
					errors.add("The e-mail address is already registered.");
			if (!name.matches("[A-Za-z0-9_.]{3,20}"))
				errors.add("The user name must be 3 to 20 letters or digits.");
			else if (users.containsKey(name))
				errors.add("The user name is already taken.");
			if (phone.replaceAll("\\D", "").length() < 10)
				errors.add("The phone number must have at least 10 digits.");
			if (!places("country", "").containsKey(country) || places("province", country).isEmpty())
				errors.add("Please select a country.");
			if (!errors.isEmpty()) {
				StringBuilder sb = new StringBuilder("<errors>");
				for (String e : errors)
					sb.append("<error>").append(esc(e)).append("</error>");
				reply(x, 200, sb.append("</errors>").toString());
				return;
			}
			session.put("email", email);
			session.put("username", name);
			session.put("cellphone", phone);
			reply(x, 200, "<result>ok</result>");
		} else if (step.equals("getProvincesForCountry")) {
			reply(x, 200, list("provinces", places("province", query.getOrDefault("pstnCountry", ""))));
		} else if (step.equals("getMunicipalityByProvince")) {
			reply(x, 200, list("cities", places("city", query.getOrDefault("pstnProvince", ""))));
		} else if (step.equals("getPstnByMunicipality")) {
			Map<String, String> numbers = new LinkedHashMap<>(places("number", form.getOrDefault("pstnCity", "")));
			for (User u : users.values())
				numbers.values().remove(u.phone);
			reply(x, 200, numbers.isEmpty() ? "<pstn/>" : list("pstn", Map.of(numbers.keySet().iterator().next(),
					numbers.values().iterator().next())));
		} else if (step.equals("choosefreeNumber")) {
			String number = places("number", form.getOrDefault("pstnCity", "")).get(form.getOrDefault("spAvailableNumbersOpt", ""));
			boolean taken = false;
			for (User u : users.values())
				taken |= u.phone.equals(number);
			if (session.get("username") == null || number == null || taken) {
				reply(x, 200, "<errors><error>" + (session.get("username") == null ? "Please start the sign-up again."
						: "This number is no longer available.") + "</error></errors>");
				return;
			}
			User u = new User();
			u.username = session.get("username");
			u.email = session.get("email");
			u.password = UUID.randomUUID().toString().substring(0, 8);
			u.phone = number;
			u.domain = "sip.example";
			u.sipUser = number;
			u.sipPassword = UUID.randomUUID().toString().substring(0, 8);
			u.proxy = "";
			synchronized (users) {
				users.put(u.username, u);
			}
			session.clear();
			mail(u.email, "Welcome to ePhone", "Your number: " + u.phone + "\nUsername: " + u.username + "\nPassword: " + u.password);
			reply(x, 200, "<result><customerId>" + users.size() + "</customerId><username>" + esc(u.username)
					+ "</username><ephone>" + esc(u.phone) + "</ephone><email>" + esc(u.email) + "</email></result>");
		} else {
			reply(x, 404, "<error>not found</error>");
		}
	}

	private static Map<String, String> places(String type, String parent) {
		return places.getOrDefault(type, Map.of()).getOrDefault(parent, Map.of());
	}

	private static String list(String root, Map<String, String> entries) {
		StringBuilder sb = new StringBuilder("<").append(root).append('>');
		for (Map.Entry<String, String> e : entries.entrySet())
			sb.append("<item><key>").append(esc(e.getKey())).append("</key><value>").append(esc(e.getValue())).append("</value></item>");
		return sb.append("</").append(root).append('>').toString();
	}

	/** The sign-up session of the JSESSIONID cookie; a new one is opened and set when there is none. */
	private static synchronized Map<String, String> session(HttpExchange x) {
		String cookie = x.getRequestHeaders().getFirst("Cookie");
		Matcher m = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
		if (m.find() && sessions.containsKey(m.group(1)))
			return sessions.get(m.group(1));
		String id = UUID.randomUUID().toString().replace("-", "");
		x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/sign-up");
		Map<String, String> s = new HashMap<>();
		sessions.put(id, s);
		return s;
	}
}
