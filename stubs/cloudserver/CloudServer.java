/*
 * A stand-in for the cloud REST service the app talks to (TokenStore, DataService and
 * DeviceControllerUtil), because the real service cannot be reached here. It is a plain JDK HTTPS
 * server on this machine's loopback with a self-signed certificate (made with the JDK's keytool),
 * since the app reaches its server as "https://" + its remote URL setting. It keeps everything in
 * memory: it issues and checks OAuth tokens, registers devices from registration tokens or a
 * user's login, keeps persons, groups, events and images, identifies persons by comparing images
 * (FaceComparer), answers check-in or check-out from a person's last event (a visitor
 * application's device only for a person with a visit that day, else NO_VALID_VISIT_FOUND), pages
 * event lists and sums worked hours per day, week and month.
 */
package cloudserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {

    private static final char[] STORE_PASSWORD = "cloudserver".toCharArray();
    private static final DateTimeFormatter WIRE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static byte[] keyStore;

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpsServer server;
    private final ExecutorService executor;

    private final Map<Long, PersonRec> persons = new LinkedHashMap<>();
    private final Map<String, List<Long>> groups = new LinkedHashMap<>();
    private final Map<String, Long> groupIds = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, RegistrationToken> registrationTokens = new HashMap<>();
    private final Map<Long, DeviceRec> devices = new LinkedHashMap<>();
    private final Map<String, TokenRec> accessTokens = new HashMap<>();
    private final Map<String, TokenRec> refreshTokens = new HashMap<>();
    private final List<EventRec> events = new ArrayList<>();
    private final List<AppointmentRec> appointments = new ArrayList<>();
    private final Map<Long, UnidentifiedRec> unidentified = new HashMap<>();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final List<double[]> restrictedLocations = new ArrayList<>();
    private final List<String> grantLog = new ArrayList<>();
    private int tokenLifetimeSeconds = 3600;
    private boolean devicesBlocked;
    private String feedbackViewTemplate = "";
    private long nextId = 1;

    private static class PersonRec {
        long personId;
        ObjectNode json;
        byte[] thumbnail;
        final List<float[]> faces = new ArrayList<>();
    }

    private static class AppointmentRec {
        long appointmentId;
        long personId;
        String scheduleName;
        long start;
        long end;
    }

    private static class RegistrationToken {
        Long personId;
        String groupCode;
    }

    private static class DeviceRec {
        long deviceId;
        String username;
        String password;
        ObjectNode json;
        Long personId;
        String groupCode;
    }

    private static class TokenRec {
        long deviceId;
        long expiresAt;
    }

    private static class EventRec {
        long eventId;
        long deviceId;
        PersonRec person;
        String eventType;
        long time;
        int timezone;
        double lat;
        double lon;
        String address;
        String description;
        byte[] image;
    }

    private static class UnidentifiedRec {
        long deviceId;
        Long personId;
        byte[] image;
    }

    private CloudServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloudserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/oauth/token", ex -> handle(ex, this::token));
        server.createContext("/health", ex -> handle(ex, e -> send(e, 200, mapper.createObjectNode().put("status", "UP"))));
        server.createContext("/api/", ex -> handle(ex, this::api));
        ControlPanelPages.install(server);
        ControlPanelPages.setRegistrationTokenIssuer(this::issueRegistrationToken);
        ControlPanelPages.addCustomer("cloud", "Cloud stand-in");
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static CloudServer start(int port) {
        try {
            CloudServer cloudServer = new CloudServer(port);
            cloudServer.server.start();
            return cloudServer;
        } catch (Exception e) {
            throw new IllegalStateException("Cloud server could not start", e);
        }
    }

    /** The address with scheme, e.g. "https://127.0.0.1:PORT". */
    public String url() {
        return "https://" + host();
    }

    /** The address as the app's remote URL setting keeps it, without scheme: "127.0.0.1:PORT". */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public HttpServer httpServer() {
        return server;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- seeding

    /** A token that registers one device for all persons (single use). */
    public synchronized void addRegistrationToken(String token) {
        registrationTokens.put(token, new RegistrationToken());
    }

    /** A token that registers one device to this person (personal registration). */
    public synchronized void addRegistrationToken(String token, long personId) {
        RegistrationToken registrationToken = new RegistrationToken();
        registrationToken.personId = personId;
        registrationTokens.put(token, registrationToken);
    }

    /** A token that registers one device to the persons of this group. */
    public synchronized void addGroupRegistrationToken(String token, String groupCode) {
        RegistrationToken registrationToken = new RegistrationToken();
        registrationToken.groupCode = groupCode;
        registrationTokens.put(token, registrationToken);
    }

    /**
     * Adds a visit appointment of a person; an event of that person on the appointment's day is
     * answered with it, and a visitor application records no event of a person without one.
     * Returns the appointment id.
     */
    public synchronized long addAppointment(long personId, String scheduleName, Date start, Date end) {
        AppointmentRec appointment = new AppointmentRec();
        appointment.appointmentId = nextId++;
        appointment.personId = personId;
        appointment.scheduleName = scheduleName;
        appointment.start = start.getTime();
        appointment.end = end.getTime();
        appointments.add(appointment);
        return appointment.appointmentId;
    }

    /**
     * Adds a person; faceImage (JPEG or PNG bytes, may be null) is enrolled as the person's face
     * and kept as thumbnail. Returns the person id.
     */
    public synchronized long addPerson(String firstName, String lastName, String employeeCode, String email, byte[] faceImage) {
        PersonRec person = new PersonRec();
        person.personId = nextId++;
        person.json = mapper.createObjectNode()
                .put("personId", person.personId)
                .put("systemId", "P" + person.personId)
                .put("firstName", firstName)
                .put("lastName", lastName)
                .put("employeeCode", employeeCode)
                .put("email", email);
        if (faceImage != null) {
            float[] face = FaceComparer.features(faceImage);
            if (face == null) {
                throw new IllegalArgumentException("faceImage is no readable image");
            }
            person.faces.add(face);
            person.thumbnail = faceImage;
        }
        persons.put(person.personId, person);
        return person.personId;
    }

    /** Sets any other field of a person as the app reads it (primaryTelephone, address1, city, ...). */
    public synchronized void setPersonField(long personId, String field, String value) {
        persons.get(personId).json.put(field, value);
    }

    public synchronized void addGroup(String groupCode) {
        groups.putIfAbsent(groupCode, new ArrayList<>());
        groupIds.putIfAbsent(groupCode, nextId++);
    }

    public synchronized void addPersonToGroup(long personId, String groupCode) {
        addGroup(groupCode);
        groups.get(groupCode).add(personId);
    }

    /** A user of the web control panel, who may register devices by login. */
    public synchronized void addUser(String username, String password) {
        users.put(username, password);
        ControlPanelPages.addAccount(username, password, "EMP_ADMIN");
    }

    /** For a browser login: a new registration token when the login is valid, else null. */
    public synchronized String issueRegistrationToken(String username, String password) {
        if (password == null || !password.equals(users.get(username))) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        registrationTokens.put(token, new RegistrationToken());
        return token;
    }

    /** A device setting (SettingsKey name and value) sent to every device. */
    public synchronized void setDeviceSetting(String key, String value) {
        settings.put(key, value);
    }

    /** A restricted location; events outside all of them are refused unless bypassed. */
    public synchronized void addRestrictedLocation(double latitude, double longitude, long radiusMeters, boolean allowBypass) {
        restrictedLocations.add(new double[]{latitude, longitude, radiusMeters, allowBypass ? 1 : 0});
    }

    public synchronized void setDevicesBlocked(boolean blocked) {
        devicesBlocked = blocked;
    }

    public synchronized void setFeedbackViewTemplate(String template) {
        feedbackViewTemplate = template;
    }

    /** Lifetime of the access tokens issued from now on. */
    public synchronized void setTokenLifetime(int seconds) {
        tokenLifetimeSeconds = seconds;
    }

    /** The grant types of the token requests received, in order. */
    public synchronized List<String> grantLog() {
        return new ArrayList<>(grantLog);
    }

    /** The image attached to an event with setEventlogIdData, or null. */
    public synchronized byte[] eventImage(long eventId) {
        EventRec event = findEvent(eventId);
        return event == null ? null : event.image;
    }

    // ---------------------------------------------------------------- HTTP

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            synchronized (this) {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            send(exchange, 500, mapper.createObjectNode().put("error", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private ObjectNode response(String status, JsonNode returnValue) {
        ObjectNode node = mapper.createObjectNode().put("statusCode", status);
        node.set("returnValue", returnValue == null ? NullNode.getInstance() : returnValue);
        return node;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private void token(HttpExchange exchange) throws IOException {
        String client = exchange.getRequestHeaders().getFirst("Authorization");
        if (client == null || !client.startsWith("Basic ")) {
            send(exchange, 401, mapper.createObjectNode().put("error", "unauthorized"));
            return;
        }
        Map<String, String> form = form(body(exchange));
        String grant = form.get("grant_type");
        grantLog.add(grant);
        DeviceRec device = null;
        if ("password".equals(grant)) {
            for (DeviceRec d : devices.values()) {
                if (d.username.equals(form.get("username")) && d.password.equals(form.get("password"))) {
                    device = d;
                }
            }
        } else if ("refresh_token".equals(grant)) {
            TokenRec refresh = refreshTokens.remove(form.get("refresh_token"));
            device = refresh == null ? null : devices.get(refresh.deviceId);
        }
        if (device == null) {
            send(exchange, 400, mapper.createObjectNode().put("error", "invalid_grant"));
            return;
        }
        TokenRec access = new TokenRec();
        access.deviceId = device.deviceId;
        access.expiresAt = System.currentTimeMillis() + tokenLifetimeSeconds * 1000L;
        TokenRec refresh = new TokenRec();
        refresh.deviceId = device.deviceId;
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, access);
        refreshTokens.put(refreshToken, refresh);
        send(exchange, 200, mapper.createObjectNode()
                .put("access_token", accessToken)
                .put("token_type", "bearer")
                .put("refresh_token", refreshToken)
                .put("expires_in", tokenLifetimeSeconds)
                .put("scope", "read write trust"));
    }

    private DeviceRec authorizedDevice(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        TokenRec token = accessTokens.get(header.substring("Bearer ".length()));
        if (token == null || System.currentTimeMillis() > token.expiresAt) {
            return null;
        }
        return devices.get(token.deviceId);
    }

    private void api(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String text = body(exchange);
        JsonNode body = text.isEmpty() ? NullNode.getInstance() : mapper.readTree(text);

        if (method.equals("POST") && path.length == 2 && path[0].equals("device") && path[1].equals("register")) {
            send(exchange, 200, register(exchange, query.get("token"), body));
            return;
        }
        DeviceRec device = authorizedDevice(exchange);
        if (device == null) {
            send(exchange, 401, mapper.createObjectNode().put("error", "invalid_token"));
            return;
        }
        String route = method + " " + path[0] + (path.length > 1 ? "/" + (path[1].matches("-?\\d+") ? "#" : path[1]) : "")
                + (path.length > 2 ? "/" + path[2] : "");
        long id = path.length > 1 && path[1].matches("-?\\d+") ? Long.parseLong(path[1]) : -1;
        JsonNode result;
        switch (route) {
            case "PUT device":
                result = updateDevice(device, body);
                break;
            case "DELETE device":
                result = unregister(device);
                break;
            case "GET device/group/persons":
                result = groupPersons(device);
                break;
            case "POST eventlog":
                result = registerEvent(device, body);
                break;
            case "DELETE eventlog/last":
                result = cancelLastEvent(device);
                break;
            case "PUT eventlog/#/iddata":
                result = setEventImage(device, id, body);
                break;
            case "PUT unidentified/#/iddata":
                result = setUnidentifiedImage(device, id, body);
                break;
            case "POST unidentified/#/enroll":
                result = enroll(device, id);
                break;
            case "POST identify":
                result = identify(device, body.isNull() ? null : body.binaryValue());
                break;
            case "GET person/#/thumbnail":
                result = thumbnail(id);
                break;
            case "GET person/#/eventlogs":
                result = personEvents(id, query);
                break;
            case "GET report/workhours":
                result = workHourReport(device, query);
                break;
            default:
                send(exchange, 404, mapper.createObjectNode().put("error", "no such call: " + route));
                return;
        }
        send(exchange, 200, result);
    }

    // ---------------------------------------------------------------- devices

    private JsonNode register(HttpExchange exchange, String token, JsonNode body) {
        RegistrationToken registration;
        if (token != null) {
            registration = registrationTokens.remove(token);
            if (registration == null) {
                return response("INVALID_TOKEN", null);
            }
        } else {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String[] login = header != null && header.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[0];
            if (login.length != 2 || !login[1].equals(users.get(login[0]))) {
                return response("AUTHENTICATION_FAILED", null);
            }
            registration = new RegistrationToken();
        }
        if (!body.isObject()) {
            return response("INVALID_PARAMETERS", null);
        }
        DeviceRec device = new DeviceRec();
        device.deviceId = nextId++;
        device.username = "device" + device.deviceId;
        device.password = UUID.randomUUID().toString();
        device.personId = registration.personId;
        device.groupCode = registration.groupCode;
        device.json = (ObjectNode) body;
        for (JsonNode peripheral : device.json.withArray("peripherals")) {
            ((ObjectNode) peripheral).put("peripheralId", nextId++);
        }
        devices.put(device.deviceId, device);
        ControlPanelPages.addAccount(device.username, device.password, "USER");
        ObjectNode view = deviceView(device);
        view.put("deviceUsername", device.username);
        view.put("devicePassword", device.password);
        return response("SUCCESS", view);
    }

    private JsonNode unregister(DeviceRec device) {
        devices.remove(device.deviceId);
        accessTokens.values().removeIf(t -> t.deviceId == device.deviceId);
        refreshTokens.values().removeIf(t -> t.deviceId == device.deviceId);
        return response("SUCCESS", null);
    }

    /** Takes the app version and the peripherals the device now has; new ones get an id. */
    private JsonNode updateDevice(DeviceRec device, JsonNode body) {
        if (body.hasNonNull("appVersion")) {
            device.json.put("appVersion", body.get("appVersion").asText());
        }
        ArrayNode known = device.json.withArray("peripherals");
        for (JsonNode peripheral : body.path("peripherals")) {
            JsonNode same = null;
            for (JsonNode k : known) {
                if (k.path("peripheralType").equals(peripheral.path("peripheralType"))) {
                    same = k;
                }
            }
            if (same == null) {
                known.add(((ObjectNode) peripheral.deepCopy()).put("peripheralId", nextId++));
            } else {
                ((ObjectNode) same).put("connected", peripheral.path("connected").asBoolean(true));
            }
        }
        return response("SUCCESS", deviceView(device));
    }

    private ObjectNode deviceView(DeviceRec device) {
        ObjectNode json = device.json;
        json.put("deviceId", device.deviceId);
        json.put("registered", true);
        json.put("blocked", devicesBlocked);
        json.put("status", devicesBlocked ? "DISABLED" : "ENABLED");
        json.set("customer", customer());
        PersonRec user = device.personId == null ? null : persons.get(device.personId);
        json.set("assignedUser", user == null ? NullNode.getInstance() : personJson(user));
        if (device.groupCode != null) {
            json.set("assignedGroup", mapper.createObjectNode().put("groupId", groupIds.get(device.groupCode))
                    .put("groupCode", device.groupCode).set("customer", customer()));
        }
        ObjectNode view = mapper.createObjectNode();
        view.set("device", json);
        ArrayNode deviceSettings = view.putArray("deviceSettings");
        settings.forEach((key, value) -> deviceSettings.addObject().put("settingKey", key).put("settingValue", value));
        ArrayNode locations = view.putArray("restrictedLocation");
        for (double[] location : restrictedLocations) {
            locations.addObject().put("latitude", location[0]).put("longitude", location[1])
                    .put("radius", (long) location[2]).put("allowBypass", location[3] > 0);
        }
        view.putObject("serviceInfo").put("databaseID", "cloud" + device.deviceId)
                .put("serverVersion", "5.2.0").put("minClientVersion", "5.0.0").put("serviceType", "Cloud");
        if (user != null) {
            EventRec last = lastEvent(user);
            if (last != null) {
                ObjectNode lastEventlog = eventlogJson(last);
                lastEventlog.remove("person");
                view.set("lastEventlog", lastEventlog);
                view.put("personCurrentStatus", last.eventType);
            }
            long now = System.currentTimeMillis();
            LocalDate today = localDate(new Date(now), TimeZone.getDefault().getOffset(now) / 1000);
            view.set("workHourReport", reportRow(user, today, today));
            view.put("thumbnail", user.thumbnail);
        }
        return view;
    }

    private ObjectNode customer() {
        return mapper.createObjectNode().put("code", "cloud").put("company", "Cloud stand-in");
    }

    private List<PersonRec> devicePersons(DeviceRec device) {
        List<PersonRec> list = new ArrayList<>();
        if (device.personId != null) {
            list.add(persons.get(device.personId));
        } else if (device.groupCode != null) {
            for (long personId : groups.getOrDefault(device.groupCode, Collections.emptyList())) {
                list.add(persons.get(personId));
            }
        } else {
            list.addAll(persons.values());
        }
        return list;
    }

    private JsonNode groupPersons(DeviceRec device) {
        ObjectNode page = mapper.createObjectNode();
        ArrayNode data = page.putArray("data");
        for (PersonRec person : devicePersons(device)) {
            data.add(personJson(person));
        }
        return response("SUCCESS", page);
    }

    private ObjectNode personJson(PersonRec person) {
        ObjectNode json = person.json.deepCopy();
        json.put("thumbnail", person.thumbnail);
        return json;
    }

    private JsonNode thumbnail(long personId) {
        PersonRec person = persons.get(personId);
        if (person == null) {
            return response("USER_NOT_AVAILABLE", null);
        }
        return response("SUCCESS", person.thumbnail == null ? null
                : mapper.getNodeFactory().textNode(Base64.getEncoder().encodeToString(person.thumbnail)));
    }

    // ---------------------------------------------------------------- events

    private JsonNode registerEvent(DeviceRec device, JsonNode request) throws IOException {
        if (devicesBlocked) {
            return response("DEVICE_NOT_AVAILABLE", null);
        }
        int timezone = request.path("timezone").asInt(0);
        long time = parseLocalTime(request.path("time").asText(""), timezone);
        String bypass = request.path("bypass").asText("");
        double lat = request.path("lat").asDouble(Double.NEGATIVE_INFINITY);
        double lon = request.path("lon").asDouble(Double.NEGATIVE_INFINITY);
        if (!restrictedLocations.isEmpty()) {
            boolean inside = false, bypassable = false;
            for (double[] location : restrictedLocations) {
                inside |= distance(lat, lon, location[0], location[1]) < location[2];
                bypassable |= location[3] > 0;
            }
            if (!inside && !(bypassable && !bypass.isEmpty())) {
                return response("LOCATION_RESTRICTED", null);
            }
        }
        JsonNode idData = request.path("registerEventIdData").path(0).path("rawData");
        byte[] image = idData.isTextual() ? idData.binaryValue() : null;
        String employeeCode = request.path("employeeCode").isTextual() ? request.get("employeeCode").asText() : null;
        List<PersonRec> scope = devicePersons(device);
        PersonRec person = null;
        if (employeeCode != null) {
            for (PersonRec p : scope) {
                if (employeeCode.equals(p.json.path("employeeCode").asText(null))) {
                    person = p;
                }
            }
            if (person == null) {
                return response("INVALID_EMPCODE", null);
            }
        } else if (image != null) {
            float[] probe = FaceComparer.features(image);
            if (probe == null) {
                return unidentifiedEvent(device, "FAILED_TO_EXTRACT", "FAILED_TO_EXTRACT", time, timezone, device.personId);
            }
            boolean anyTemplate = false;
            float best = FaceComparer.MATCH_DIFFERENCE;
            for (PersonRec p : scope) {
                for (float[] face : p.faces) {
                    anyTemplate = true;
                    float difference = FaceComparer.difference(probe, face);
                    if (difference < best) {
                        best = difference;
                        person = p;
                    }
                }
            }
            if (!anyTemplate) {
                return unidentifiedEvent(device, "NO_TEMPLATES_AVAILABLE", "NO_MATCHING", time, timezone, device.personId);
            }
            if (person == null) {
                return unidentifiedEvent(device, "NO_MATCH_FOUND", "NO_MATCHING", time, timezone, device.personId);
            }
        } else {
            return response("INVALID_PARAMETERS", null);
        }
        LocalDate day = localDate(new Date(time), timezone);
        AppointmentRec visit = null;
        for (AppointmentRec appointment : appointments) {
            if (appointment.personId == person.personId && localDate(new Date(appointment.start), timezone).equals(day)) {
                visit = appointment;
            }
        }
        // the visitor applications record only the events of persons with a visit that day
        if (visit == null && device.json.path("application").asText("").startsWith("VISITOR_CONTROL")) {
            return response("NO_VALID_VISIT_FOUND", null);
        }
        EventRec last = lastEvent(person);
        String eventType = request.path("eventType").isTextual() ? request.get("eventType").asText() : null;
        boolean checkedIn = last != null && last.eventType.equals("CHECKIN");
        if (eventType == null) {
            eventType = checkedIn ? "CHECKOUT" : "CHECKIN";
        } else if (eventType.equals("CHECKIN") && checkedIn) {
            return response("ALREADY_CHECKIN", null);
        } else if (eventType.equals("CHECKOUT") && !checkedIn) {
            return response("ALREADY_CHECKOUT", null);
        }
        EventRec event = new EventRec();
        event.eventId = nextId++;
        event.deviceId = device.deviceId;
        event.person = person;
        event.eventType = eventType;
        event.time = time;
        event.timezone = timezone;
        event.lat = lat;
        event.lon = lon;
        event.address = request.path("address").asText("");
        event.description = bypass;
        events.add(event);

        ObjectNode report = mapper.createObjectNode();
        report.set("eventLog", eventlogJson(event));
        report.put("errorEventId", -1);
        long[] worked = workedSeconds(person, day);
        report.putObject("workHourSummary").put("workedSecondsOfTheDay", worked[0])
                .put("workedSecondsOfTheWeek", worked[1]).put("workedSecondsOfTheMonth", worked[2]);
        report.putObject("visitScheduleConfig").put("feedbackViewTemplate", feedbackViewTemplate);
        if (visit != null) {
            report.putObject("visitAppointment").put("id", visit.appointmentId)
                    .put("appointmentStart", localWire(visit.start)).put("appointmentEnd", localWire(visit.end))
                    .putObject("attendantRosterItem").putObject("roster").put("rosterName", visit.scheduleName);
        }
        return response("SUCCESS", report);
    }

    private JsonNode unidentifiedEvent(DeviceRec device, String status, String errorType, long time, int timezone, Long personId) {
        long id = nextId++;
        UnidentifiedRec record = new UnidentifiedRec();
        record.deviceId = device.deviceId;
        record.personId = personId;
        unidentified.put(id, record);
        ObjectNode report = mapper.createObjectNode().put("errorEventId", id);
        ObjectNode view = report.putObject("unidentifiedEventlogView").put("errorEventType", errorType)
                .put("eventTime", localWire(time)).put("eventTimezone", timezone);
        if (personId != null) {
            view.set("person", personJson(persons.get(personId)));
        }
        report.putObject("visitScheduleConfig").put("feedbackViewTemplate", feedbackViewTemplate);
        return response(status, report);
    }

    private JsonNode cancelLastEvent(DeviceRec device) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).deviceId == device.deviceId) {
                events.remove(i);
                return response("SUCCESS", null);
            }
        }
        return response("EVENTLOG_NOT_AVAILABLE", null);
    }

    private JsonNode setEventImage(DeviceRec device, long eventId, JsonNode idData) throws IOException {
        EventRec event = findEvent(eventId);
        if (event == null || event.deviceId != device.deviceId || !idData.path("rawData").isTextual()) {
            return response("EVENTLOG_NOT_AVAILABLE", null);
        }
        event.image = idData.get("rawData").binaryValue();
        return response("SUCCESS", null);
    }

    private JsonNode setUnidentifiedImage(DeviceRec device, long id, JsonNode idData) throws IOException {
        UnidentifiedRec record = unidentified.get(id);
        if (record == null || record.deviceId != device.deviceId || !idData.path("rawData").isTextual()) {
            return response("INVALID_UNIDENTIFIED_IMAGE", null);
        }
        record.image = idData.get("rawData").binaryValue();
        return response("SUCCESS", null);
    }

    /** Enrols the image of an unidentified event as a face of its person. */
    private JsonNode enroll(DeviceRec device, long id) {
        UnidentifiedRec record = unidentified.get(id);
        if (record == null || record.deviceId != device.deviceId || record.image == null) {
            return response("INVALID_UNIDENTIFIED_IMAGE", null);
        }
        PersonRec person = record.personId == null ? null : persons.get(record.personId);
        if (person == null) {
            return response("SUCCESS", mapper.getNodeFactory().textNode("USER_NOT_FOUND"));
        }
        float[] face = FaceComparer.features(record.image);
        if (face == null) {
            return response("SUCCESS", mapper.getNodeFactory().textNode("EXTRACTION_ERROR"));
        }
        for (PersonRec other : persons.values()) {
            for (float[] known : other.faces) {
                if (other != person && FaceComparer.difference(face, known) < FaceComparer.MATCH_DIFFERENCE) {
                    return response("SUCCESS", mapper.getNodeFactory().textNode("DUPLICATE_FOUND"));
                }
            }
        }
        person.faces.add(face);
        if (person.thumbnail == null) {
            person.thumbnail = record.image;
        }
        unidentified.remove(id);
        return response("SUCCESS", mapper.getNodeFactory().textNode("OK"));
    }

    /** Every person of the device's scope whose face is found in the image, best first. */
    private JsonNode identify(DeviceRec device, byte[] image) {
        BufferedImage frame = FaceComparer.decode(image);
        if (frame == null) {
            return response("FAILED_TO_EXTRACT", null);
        }
        List<Object[]> found = new ArrayList<>();
        for (PersonRec person : devicePersons(device)) {
            FaceComparer.Match best = null;
            for (float[] face : person.faces) {
                FaceComparer.Match match = FaceComparer.search(frame, face);
                if (match.difference < FaceComparer.MATCH_DIFFERENCE && (best == null || match.difference < best.difference)) {
                    best = match;
                }
            }
            if (best != null) {
                found.add(new Object[]{person, best});
            }
        }
        found.sort((a, b) -> Float.compare(((FaceComparer.Match) a[1]).difference, ((FaceComparer.Match) b[1]).difference));
        ArrayNode list = mapper.createArrayNode();
        for (Object[] entry : found) {
            FaceComparer.Match match = (FaceComparer.Match) entry[1];
            ObjectNode view = list.addObject();
            view.set("person", personJson((PersonRec) entry[0]));
            view.put("score", FaceComparer.score(match.difference)).put("left", match.left).put("top", match.top)
                    .put("right", match.right).put("bottom", match.bottom);
        }
        return response("SUCCESS", list);
    }

    private EventRec findEvent(long eventId) {
        for (EventRec event : events) {
            if (event.eventId == eventId) {
                return event;
            }
        }
        return null;
    }

    /** The person's last check-in or check-out. */
    private EventRec lastEvent(PersonRec person) {
        EventRec last = null;
        for (EventRec event : events) {
            if (event.person == person && !event.eventType.equals("ACCESS") && (last == null || event.time >= last.time)) {
                last = event;
            }
        }
        return last;
    }

    private ObjectNode eventlogJson(EventRec event) {
        long shiftStartSeconds = Long.parseLong(settings.getOrDefault("SHIFT_START_TIME", "0"));
        long shiftEndSeconds = Long.parseLong(settings.getOrDefault("SHIFT_END_TIME", "86399"));
        long dayStart = localDate(event).atStartOfDay().toEpochSecond(ZoneOffset.UTC) * 1000L - event.timezone * 1000L;
        ObjectNode json = mapper.createObjectNode()
                .put("eventId", event.eventId)
                .put("eventType", event.eventType)
                .put("eventOrigin", "ONLINE")
                .put("eventlogStatus", "VALID")
                .put("eventTime", localWire(event.time))
                .put("eventTimeLocal", utcWire(event.time + event.timezone * 1000L))
                .put("eventTimeZone", event.timezone)
                .put("serverTime", localWire(System.currentTimeMillis()))
                .put("shiftStart", localWire(dayStart + shiftStartSeconds * 1000L))
                .put("shiftSpanSeconds", shiftEndSeconds - shiftStartSeconds)
                .put("address", event.address)
                .put("description", event.description)
                .put("personId", event.person.personId)
                .put("workHours", event.eventType.equals("CHECKOUT") ? pairSeconds(event) : 0L);
        if (!Double.isInfinite(event.lat)) {
            json.put("latitude", String.valueOf(event.lat)).put("longitude", String.valueOf(event.lon));
        }
        json.set("person", personJson(event.person));
        return json;
    }

    private JsonNode personEvents(long personId, Map<String, String> query) {
        PersonRec person = persons.get(personId);
        if (person == null) {
            return response("USER_NOT_AVAILABLE", null);
        }
        LocalDate from = LocalDate.parse(query.get("from"));
        LocalDate to = LocalDate.parse(query.get("to"));
        List<EventRec> list = new ArrayList<>();
        for (EventRec event : events) {
            LocalDate day = localDate(event);
            if (event.person == person && !day.isBefore(from) && !day.isAfter(to)) {
                list.add(event);
            }
        }
        list.sort((a, b) -> Long.compare(a.time, b.time));
        ObjectNode page = mapper.createObjectNode();
        ArrayNode data = page.putArray("data");
        for (EventRec event : page(list, query)) {
            ObjectNode row = person.json.deepCopy();
            row.put("eventId", event.eventId)
                    .put("eventType", event.eventType)
                    .put("eventOrigin", "ONLINE")
                    .put("eventlogStatus", "VALID")
                    .put("eventTime", utcWire(event.time))
                    .put("eventDate", utcWire(event.time))
                    .put("timeZone", event.timezone)
                    .put("address", event.address)
                    .put("description", event.description);
            if (!Double.isInfinite(event.lat)) {
                row.put("latitude", event.lat).put("longitude", event.lon);
            }
            data.add(row);
        }
        page.put("total", list.size());
        return response("SUCCESS", page);
    }

    private <T> List<T> page(List<T> list, Map<String, String> query) {
        int page = Integer.parseInt(query.getOrDefault("page", "-1"));
        int size = Integer.parseInt(query.getOrDefault("size", "-1"));
        if (page < 1 || size < 1) {
            return list;
        }
        int start = Math.min(list.size(), (page - 1) * size);
        return list.subList(start, Math.min(list.size(), start + size));
    }

    // ---------------------------------------------------------------- worked hours

    /** Seconds from a check-out back to the check-in before it, 0 when there is none. */
    private long pairSeconds(EventRec checkout) {
        EventRec checkin = null;
        for (EventRec event : events) {
            if (event.person == checkout.person && !event.eventType.equals("ACCESS") && event.time <= checkout.time && event != checkout
                    && (checkin == null || event.time >= checkin.time)) {
                checkin = event;
            }
        }
        return checkin != null && checkin.eventType.equals("CHECKIN") ? (checkout.time - checkin.time) / 1000 : 0;
    }

    /** Worked seconds of the person from check-in/check-out pairs, by the check-in's day. */
    private Map<LocalDate, Long> workedByDay(PersonRec person) {
        Map<LocalDate, Long> byDay = new HashMap<>();
        for (EventRec event : events) {
            if (event.person == person && event.eventType.equals("CHECKOUT")) {
                long seconds = pairSeconds(event);
                LocalDate day = localDate(new Date(event.time - seconds * 1000), event.timezone);
                byDay.merge(day, seconds, Long::sum);
            }
        }
        return byDay;
    }

    /** Seconds worked on the day, in its week (from Monday) and in its month. */
    private long[] workedSeconds(PersonRec person, LocalDate day) {
        long[] worked = new long[3];
        LocalDate weekStart = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        for (Map.Entry<LocalDate, Long> entry : workedByDay(person).entrySet()) {
            LocalDate d = entry.getKey();
            worked[0] += d.equals(day) ? entry.getValue() : 0;
            worked[1] += !d.isBefore(weekStart) && d.isBefore(weekStart.plusDays(7)) ? entry.getValue() : 0;
            worked[2] += d.getYear() == day.getYear() && d.getMonth() == day.getMonth() ? entry.getValue() : 0;
        }
        return worked;
    }

    private ObjectNode reportRow(PersonRec person, LocalDate start, LocalDate end) {
        long seconds = 0;
        int count = 0;
        for (Map.Entry<LocalDate, Long> entry : workedByDay(person).entrySet()) {
            if (!entry.getKey().isBefore(start) && !entry.getKey().isAfter(end)) {
                seconds += entry.getValue();
            }
        }
        for (EventRec event : events) {
            LocalDate day = localDate(event);
            if (event.person == person && event.eventType.equals("CHECKIN") && !day.isBefore(start) && !day.isAfter(end)) {
                count++;
            }
        }
        ObjectNode row = person.json.deepCopy();
        row.put("period_start", start.atStartOfDay().format(WIRE_TIME))
                .put("period_end", end.atStartOfDay().format(WIRE_TIME))
                .put("workHours", seconds)
                .put("totalAttendanceCount", count);
        return row;
    }

    private JsonNode workHourReport(DeviceRec device, Map<String, String> query) {
        LocalDate from = LocalDate.parse(query.get("from"));
        LocalDate to = LocalDate.parse(query.get("to"));
        String groupType = query.getOrDefault("groupType", "DAILY");
        long personId = Long.parseLong(query.getOrDefault("personId", "-1"));
        List<PersonRec> reported = new ArrayList<>();
        if (personId >= 0) {
            if (!persons.containsKey(personId)) {
                return response("USER_NOT_AVAILABLE", null);
            }
            reported.add(persons.get(personId));
        } else {
            reported.addAll(devicePersons(device));
        }
        List<ObjectNode> rows = new ArrayList<>();
        for (PersonRec person : reported) {
            LocalDate start = from;
            while (!start.isAfter(to)) {
                LocalDate end;
                switch (groupType) {
                    case "WEEKLY":
                        end = start.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
                        break;
                    case "MONTHLY":
                        end = start.with(TemporalAdjusters.lastDayOfMonth());
                        break;
                    default:
                        end = start;
                }
                if (end.isAfter(to)) {
                    end = to;
                }
                rows.add(reportRow(person, start, end));
                start = end.plusDays(1);
            }
        }
        ObjectNode page = mapper.createObjectNode();
        ArrayNode data = page.putArray("data");
        page(rows, query).forEach(data::add);
        page.put("total", rows.size());
        return response("SUCCESS", page);
    }

    // ---------------------------------------------------------------- time and place

    /** The device's local wall time "yyyy-MM-dd HH:mm:ss" at the given UTC offset, as an instant. */
    private static long parseLocalTime(String text, int timezoneSeconds) {
        try {
            return (LocalDateTime.parse(text, WIRE_TIME).toEpochSecond(ZoneOffset.UTC) - timezoneSeconds) * 1000L;
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    private static LocalDate localDate(EventRec event) {
        return localDate(new Date(event.time), event.timezone);
    }

    private static LocalDate localDate(Date time, int timezoneSeconds) {
        return java.time.Instant.ofEpochMilli(time.getTime() + timezoneSeconds * 1000L).atZone(ZoneOffset.UTC).toLocalDate();
    }

    /** As the app's own date serializer writes a Date: wall time in this machine's zone. */
    private static String localWire(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date(time));
    }

    private static String utcWire(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- certificate

    /** A self-signed certificate for 127.0.0.1 and localhost, made once per process with keytool. */
    private static synchronized SSLContext sslContext() throws Exception {
        if (keyStore == null) {
            File file = File.createTempFile("cloudserver", ".p12");
            file.delete();
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "cloudserver", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1, O=Cloud stand-in",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            keyStore = Files.readAllBytes(file.toPath());
            file.delete();
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(keyStore), STORE_PASSWORD);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(store, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagerFactory.getKeyManagers(), null, null);
        return context;
    }
}
