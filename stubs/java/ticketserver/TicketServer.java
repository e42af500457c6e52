/*
 * Stand-in for the ticket server that SmartScan talks to; it is not the real server. A small
 * HTTP server (the JDK's HttpServer) that answers the app's requests (login, organizers, plays
 * of a day, ticket sync) from a JSON data file it loads, and keeps what the app uploads in memory.
 *
 * Run alone: java ticketserver.TicketServer <port> <data file>
 */
package ticketserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TicketServer {

	private static final Pattern DATE = Pattern.compile("/Date\\((-?\\d+)[^)]*\\)/");

	private final Data data;
	private final HttpServer http;
	private final Map<String, User> sessions = new HashMap<>();
	/** play id -> user id -> last seen (ms) */
	private final Map<Integer, Map<Integer, Long>> clients = new HashMap<>();
	private final Set<String> messagesDelivered = new HashSet<>();
	private long clock;

	public static void main(String[] args) throws IOException {
		TicketServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Ticket server stand-in on http://127.0.0.1:" + server.port() + "/");
	}

	public static TicketServer start(int port, String dataFile) throws IOException {
		try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			return new TicketServer(new Gson().fromJson(reader, Data.class), port);
		}
	}

	private TicketServer(Data data, int port) throws IOException {
		this.data = data;
		for (Ticket ticket : data.tickets) {
			ticket.timestamp = ++clock;
		}
		for (Contingent contingent : data.contingents) {
			contingent.Timestamp = ++clock;
		}
		for (SeenClient seen : data.clients) {
			clients.computeIfAbsent(seen.play, k -> new HashMap<>()).put(seen.userId, seen.lastSeen);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The tickets as the server holds them now, for a look from outside. */
	public synchronized Ticket ticket(String barcode) {
		for (Ticket ticket : data.tickets) {
			if (ticket.barcode.equalsIgnoreCase(barcode)) {
				return ticket;
			}
		}
		return null;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().toLowerCase();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.endsWith("/services/securityservice/authenticationobject")) {
				login(exchange, JsonParser.parseString(body).getAsJsonObject());
				return;
			}
			User user = sessions.get(session(exchange));
			if (user == null) {
				send(exchange, 403, "Session unbekannt");
			} else if (path.contains("/services/barcodeservice/organizer")) {
				organizers(exchange, user);
			} else if (path.contains("/services/barcodeservice/detailevents/")) {
				String[] parts = path.substring(path.indexOf("/detailevents/") + 14).split("/");
				plays(exchange, user, Integer.parseInt(parts[0]), parts[1]);
			} else if (path.contains("/services/barcodeservice/update")) {
				update(exchange, user, JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("UpdateListe"));
			} else {
				send(exchange, 404, "Unbekannt");
			}
		} catch (RuntimeException e) {
			send(exchange, 400, "Fehlerhafte Anfrage: " + e);
		}
	}

	private static String session(HttpExchange exchange) {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("session=")) {
					return URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	private void login(HttpExchange exchange, JsonObject request) throws IOException {
		for (User user : data.users) {
			if (user.login.equals(request.get("Login").getAsString()) && user.password.equals(request.get("Password").getAsString())) {
				String session = UUID.randomUUID().toString();
				sessions.put(session, user);
				JsonObject result = new JsonObject();
				result.addProperty("Session", session);
				result.addProperty("UserId", user.userId);
				result.addProperty("RechteGruppeId", user.rightsGroup);
				result.addProperty("VVKId", user.vvkId);
				result.addProperty("VeranstalterId", user.organizers.isEmpty() ? 0 : user.organizers.get(0));
				result.addProperty("DetailLevel", request.get("DetailLevel").getAsInt());
				result.add("Rights", new JsonArray());
				result.add("Profiles", new JsonArray());
				sendJson(exchange, "AuthenticationObjectResult", result);
				return;
			}
		}
		send(exchange, 401, "Anmeldung fehlgeschlagen");
	}

	private void organizers(HttpExchange exchange, User user) throws IOException {
		JsonArray result = new JsonArray();
		for (Organizer organizer : data.organizers) {
			if (user.organizers.contains(organizer.id)) {
				JsonObject entry = new JsonObject();
				entry.addProperty("Key", organizer.id);
				entry.addProperty("Value", organizer.name);
				result.add(entry);
			}
		}
		sendJson(exchange, "VeranstalterV2Result", result);
	}

	private void plays(HttpExchange exchange, User user, int organizer, String date) throws IOException {
		if (!user.organizers.contains(organizer)) {
			send(exchange, 403, "Veranstalter nicht erlaubt");
			return;
		}
		JsonArray result = new JsonArray();
		for (Play play : data.plays) {
			if (play.organizer == organizer && play.date.equals(date)) {
				JsonObject entry = new JsonObject();
				entry.addProperty("VorstellungsId", play.id);
				entry.addProperty("Vorstellung", play.name);
				entry.addProperty("Ort", play.place);
				entry.addProperty("Spielstaette", play.venue);
				// the app shows Beginn in UTC, so the local begin is sent as if it were UTC
				entry.addProperty("Beginn", LocalDateTime.parse(play.date + "T" + play.time).toInstant(ZoneOffset.UTC).toEpochMilli());
				result.add(entry);
			}
		}
		sendJson(exchange, "detaileventsbydate_getv2Result", result);
	}

	private void update(HttpExchange exchange, User user, JsonObject request) throws IOException {
		int playId = request.get("VorstellungsId").getAsInt();
		Play play = null;
		for (Play candidate : data.plays) {
			if (candidate.id == playId && user.organizers.contains(candidate.organizer)) {
				play = candidate;
			}
		}
		if (play == null) {
			send(exchange, 403, "Vorstellung nicht erlaubt");
			return;
		}
		long now = System.currentTimeMillis();
		clients.computeIfAbsent(playId, k -> new HashMap<>()).put(user.userId, now);

		Map<Long, Long> contingentIds = new HashMap<>();
		for (JsonElement element : request.getAsJsonArray("Kontingente")) {
			JsonObject uploaded = element.getAsJsonObject();
			long id = uploaded.get("Id").getAsLong();
			contingentIds.put(id, contingentFromDevice(playId, id, uploaded).Id);
		}
		for (JsonElement element : request.getAsJsonArray("Tickets")) {
			ticketFromDevice(playId, element.getAsJsonObject(), contingentIds);
		}

		long since = request.get("Timestamp").getAsLong();
		int max = request.get("GetMaxBarcodes").getAsInt();
		List<Ticket> changed = new ArrayList<>();
		int total = 0;
		for (Ticket ticket : data.tickets) {
			if (ticket.play == playId) {
				total++;
				if (ticket.timestamp > since) {
					changed.add(ticket);
				}
			}
		}
		changed.sort(Comparator.comparingLong(ticket -> ticket.timestamp));
		JsonArray tickets = new JsonArray();
		for (Ticket ticket : changed.subList(0, Math.min(max, changed.size()))) {
			tickets.add(toJson(ticket, now));
		}

		JsonObject result = new JsonObject();
		result.add("Tickets", tickets);
		List<Contingent> contingents = new ArrayList<>();
		for (Contingent contingent : data.contingents) {
			if (contingent.play == playId) {
				contingents.add(contingent);
			}
		}
		Gson gson = new Gson();
		result.add("Rabatte", gson.toJsonTree(data.discounts));
		result.add("Kontingente", gson.toJsonTree(contingents));
		result.add("Kunden", gson.toJsonTree(data.customers));
		result.add("VVK", gson.toJsonTree(data.presaleOffices));
		result.add("Clients", clients(playId));
		result.addProperty("IsPrintAtHome", play.printAtHome);
		if (play.message != null && messagesDelivered.add(session(exchange) + "/" + playId)) {
			result.addProperty("Message", play.message);
		}
		result.addProperty("ServerTime", now);
		result.addProperty("Kapazitaet", play.capacity);
		result.addProperty("TotalBarcodes", total);
		sendJson(exchange, "UpdateV2Result", result);
	}

	/** A contingent the device made up (id <= 0) gets a real id; one of that name is reused. */
	private Contingent contingentFromDevice(int playId, long id, JsonObject uploaded) {
		String name = uploaded.get("Name").getAsString();
		long maxId = 0;
		for (Contingent contingent : data.contingents) {
			if (contingent.play == playId && (id > 0 ? contingent.Id == id : contingent.Name.equals(name))) {
				return contingent;
			}
			maxId = Math.max(maxId, contingent.Id);
		}
		Contingent contingent = new Contingent();
		contingent.Id = id > 0 ? id : maxId + 1;
		contingent.play = playId;
		contingent.Name = name;
		contingent.TestRegex = uploaded.has("TestRegex") ? uploaded.get("TestRegex").getAsString() : "";
		contingent.Timestamp = ++clock;
		data.contingents.add(contingent);
		return contingent;
	}

	private void ticketFromDevice(int playId, JsonObject uploaded, Map<Long, Long> contingentIds) {
		String barcode = uploaded.get("Barcode").getAsString();
		Ticket ticket = null;
		for (Ticket candidate : data.tickets) {
			if (candidate.play == playId && candidate.barcode.equalsIgnoreCase(barcode)) {
				ticket = candidate;
			}
		}
		if (ticket == null) {
			ticket = new Ticket();
			ticket.barcode = barcode;
			ticket.play = playId;
			ticket.discount = uploaded.get("RabattId").getAsInt();
			// the app sends a contingent's id once per sync call, and keeps it in RabattId as well
			long id = uploaded.has("KontingentId") ? uploaded.get("KontingentId").getAsLong() : ticket.discount;
			long contingent = contingentIds.getOrDefault(id, id);
			ticket.contingent = contingentName(contingent).isEmpty() ? matchingContingent(playId, barcode) : contingent;
			data.tickets.add(ticket);
		}
		ticket.status = uploaded.get("Status").getAsLong();
		ticket.letInBy = uploaded.get("EingelassenVonId").getAsInt();
		ticket.letOutBy = uploaded.get("AusgelassenVonId").getAsInt();
		ticket.letInAt = millis(uploaded.get("EingelassenTime").getAsString());
		ticket.letOutAt = millis(uploaded.get("AusgelassenTime").getAsString());
		ticket.timestamp = ++clock;
	}

	private long matchingContingent(int playId, String barcode) {
		for (Contingent contingent : data.contingents) {
			if (contingent.play == playId && !contingent.TestRegex.isEmpty() && barcode.matches(contingent.TestRegex)) {
				return contingent.Id;
			}
		}
		return 0;
	}

	private JsonObject toJson(Ticket ticket, long now) {
		JsonObject json = new JsonObject();
		json.addProperty("Barcode", ticket.barcode);
		json.addProperty("Status", ticket.status);
		json.addProperty("RabattId", ticket.discount);
		json.addProperty("KontingentId", ticket.contingent);
		json.addProperty("KontingentName", contingentName(ticket.contingent));
		json.addProperty("AuftragsId", ticket.order);
		json.addProperty("LieferkundeId", ticket.deliveryCustomer);
		json.addProperty("MitarbeiterId", ticket.staff);
		json.addProperty("EingelassenVonId", ticket.letInBy);
		json.addProperty("EingelassenTime", "/Date(" + ticket.letInAt + ")/");
		json.addProperty("AusgelassenVonId", ticket.letOutBy);
		json.addProperty("AusgelassenTime", "/Date(" + ticket.letOutAt + ")/");
		json.addProperty("AnnullierungsGrund", ticket.cancelReason);
		json.addProperty("Abo", ticket.abo);
		json.addProperty("Gedruckt", ticket.printed);
		json.addProperty("GedrucktVonId", ticket.printedBy);
		json.addProperty("ZahlungsArt", ticket.paymentType);
		json.addProperty("ZahlungsArtId", ticket.paymentTypeId);
		json.addProperty("RohlingNr", ticket.blankNumber);
		json.addProperty("Timestamp", ticket.timestamp);
		json.addProperty("ServerTime", now);
		json.add("PlatzInfo", new Gson().toJsonTree(ticket.seat != null ? ticket.seat : new Seat()));
		return json;
	}

	private String contingentName(long id) {
		for (Contingent contingent : data.contingents) {
			if (contingent.Id == id) {
				return contingent.Name;
			}
		}
		return "";
	}

	private JsonArray clients(int playId) {
		JsonArray result = new JsonArray();
		for (Map.Entry<Integer, Long> seen : clients.getOrDefault(playId, new HashMap<>()).entrySet()) {
			JsonObject json = new JsonObject();
			json.addProperty("UserId", seen.getKey());
			json.addProperty("LastSeen", "/Date(" + seen.getValue() + ")/");
			result.add(json);
		}
		return result;
	}

	private static long millis(String date) {
		Matcher matcher = DATE.matcher(date);
		return matcher.find() ? Long.parseLong(matcher.group(1)) : 0;
	}

	private static void sendJson(HttpExchange exchange, String key, JsonElement value) throws IOException {
		JsonObject answer = new JsonObject();
		answer.add(key, value);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		write(exchange, 200, answer.toString());
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		write(exchange, status, text);
	}

	private static void write(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static class Data {
		List<User> users = new ArrayList<>();
		List<Organizer> organizers = new ArrayList<>();
		List<Play> plays = new ArrayList<>();
		List<Ticket> tickets = new ArrayList<>();
		List<Discount> discounts = new ArrayList<>();
		List<Contingent> contingents = new ArrayList<>();
		List<Customer> customers = new ArrayList<>();
		List<PresaleOffice> presaleOffices = new ArrayList<>();
		List<SeenClient> clients = new ArrayList<>();
	}

	static class User {
		String login, password;
		int userId, rightsGroup, vvkId;
		List<Integer> organizers = new ArrayList<>();
	}

	static class Organizer {
		int id;
		String name;
	}

	static class Play {
		int id, organizer, capacity;
		String name, date, time, venue, place, message;
		boolean printAtHome;
	}

	public static class Ticket {
		public String barcode;
		public int play, discount, order, deliveryCustomer, staff, letInBy, letOutBy, printed, printedBy;
		public long status, contingent, letInAt, letOutAt, blankNumber, paymentTypeId, timestamp;
		public String abo = "", cancelReason = "", paymentType = "";
		Seat seat;
	}

	/** Kept in the data file, and sent, under the names the app reads. */
	static class Seat {
		long TicketId;
		String Bereich, Unterbereich, Seite, Reihe, Platz, PK;
	}

	/* These four are kept in the data file, and sent, under the names the app reads. */
	static class Discount {
		int Id;
		String Rabatt;
	}

	static class Contingent {
		long Id, Timestamp;
		int play, Ausgegeben, Gedruckte, VVKZahlen, BekannteTickets, PotentzelleTickets;
		String Name, TestRegex = "";
	}

	static class Customer {
		int Id, VVKId;
		long Timestamp;
		String Vorname, Nachname, Strasse;
	}

	static class PresaleOffice {
		int Id;
		long Timestamp;
		String Name, Ort;
	}

	static class SeenClient {
		int play, userId;
		long lastSeen;
	}
}
