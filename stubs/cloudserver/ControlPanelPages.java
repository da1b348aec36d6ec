// Stand-in for the web control panel and visitor pages of the cloud server, because no such server
// can be reached from here: plain HTML pages with real forms, served by the cloud stand-in on this
// machine's loopback. Sessions, accounts, visitors, appointments and bookings are kept in memory.
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

public final class ControlPanelPages {

    /** A user of the control panel (device accounts log in the same way). */
    static final class Account {
        final String password;
        final String role;

        Account(String password, String role) {
            this.password = password;
            this.role = role;
        }
    }

    static final class Session {
        final String xsrfToken = UUID.randomUUID().toString();
        String user;
        // set when the login page was opened from the app to register the device
        String scheme;
        String host;
    }

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<Long, Map<String, String>> VISITORS = new ConcurrentHashMap<>();
    private static final Map<Long, Map<String, String>> APPOINTMENTS = new ConcurrentHashMap<>();
    private static final List<Map<String, String>> BOOKINGS = new ArrayList<>();
    private static final Map<String, String> CUSTOMERS = new ConcurrentHashMap<>();
    private static final Set<HttpServer> INSTALLED = Collections.newSetFromMap(new WeakHashMap<>());
    // hands out a device registration token for a user's login (set by the cloud stand-in)
    private static BiFunction<String, String, String> registrationTokenIssuer = (user, password) -> null;

    private ControlPanelPages() {
    }

    /** Adds a user (or device account) that may log in; role EMP_ADMIN, VISITOR_ADMIN or USER. */
    public static void addAccount(String username, String password, String role) {
        ACCOUNTS.put(username, new Account(password, role));
    }

    /** Adds a customer whose public booking page is served under its code. */
    public static void addCustomer(String code, String company) {
        CUSTOMERS.put(code, company);
    }

    /** Adds an appointment shown by the appointment page. */
    public static void addAppointment(long id, String visitor, String host, String time) {
        Map<String, String> appointment = new HashMap<>();
        appointment.put("visitor", visitor);
        appointment.put("host", host);
        appointment.put("time", time);
        APPOINTMENTS.put(id, appointment);
    }

    /** Sets how a device registration token is made from the login of a user who registers a device. */
    public static void setRegistrationTokenIssuer(BiFunction<String, String, String> issuer) {
        registrationTokenIssuer = issuer;
    }

    public static List<Map<String, String>> getBookings() {
        synchronized (BOOKINGS) {
            return new ArrayList<>(BOOKINGS);
        }
    }

    public static Map<String, String> getVisitor(long id) {
        return VISITORS.get(id);
    }

    public static synchronized void install(HttpServer server) {
        if (!INSTALLED.add(server)) {
            return;
        }
        server.createContext("/login", ControlPanelPages::login);
        server.createContext("/logout", exchange -> {
            Session session = session(exchange);
            session.user = null;
            page(exchange, 200, "Logged out", "<p>You are logged out.</p>"
                    + "<script>if (window.callbackObj) { callbackObj.logout(); }</script>");
        });
        server.createContext("/sign-up", ControlPanelPages::signUp);
        server.createContext("/controlpanel", ControlPanelPages::controlPanel);
        server.createContext("/visitor", ControlPanelPages::saveVisitor);
        server.createContext("/dashboard", ControlPanelPages::appointment);
        server.createContext("/user_home", ControlPanelPages::appointment);
        server.createContext("/web/public/template/schedule_selection_public/html/", ControlPanelPages::publicBooking);
        server.createContext("/web/public/template/booking_page_job_selection/html", ControlPanelPages::kioskBooking);
        server.createContext("/web/public/booking", ControlPanelPages::saveBooking);
        server.createContext("/web/public/template/", ControlPanelPages::feedbackTemplate);
    }

    // region pages
    private static void login(HttpExchange exchange) throws IOException {
        Session session = session(exchange);
        Map<String, String> query = query(exchange);
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = form(exchange);
            Account account = ACCOUNTS.get(String.valueOf(form.get("username")));
            if (!session.xsrfToken.equals(form.get("_csrf")) || account == null || !account.password.equals(form.get("password"))) {
                redirect(exchange, "/login?error");
                return;
            }
            session.user = form.get("username");
            if (session.scheme != null && session.host != null) {
                String token = registrationTokenIssuer.apply(session.user, form.get("password"));
                if (token == null) {
                    page(exchange, 403, "Device registration", "<p>No registration token for this account.</p>");
                    return;
                }
                String serverUrl = exchange.getRequestHeaders().getFirst("Host");
                // back to the app that opened the login page
                redirect(exchange, session.scheme + "://" + session.host
                        + "/registerdevice?server_url=" + encode(serverUrl) + "&token=" + encode(token));
                return;
            }
            redirect(exchange, "/controlpanel");
            return;
        }
        if (query.get("scheme") != null && query.get("host") != null) {
            session.scheme = query.get("scheme").trim();
            session.host = query.get("host").trim();
        }
        String error = query.containsKey("error") ? "<p id=\"login_error\">Invalid user name or password.</p>" : "";
        exchange.getResponseHeaders().add("Set-Cookie", "XSRF-TOKEN=" + session.xsrfToken + "; Path=/");
        page(exchange, 200, "Login", error
                + "<form method=\"post\" action=\"/login\">"
                + "<input name=\"username\" placeholder=\"User name\">"
                + "<input name=\"password\" type=\"password\" placeholder=\"Password\">"
                + "<input name=\"_csrf\" type=\"hidden\" value=\"" + session.xsrfToken + "\">"
                + "<label><input name=\"remember-me\" type=\"checkbox\" value=\"1\">Remember me</label>"
                + "<button type=\"submit\">Log in</button></form>"
                + "<a href=\"/sign-up\">Sign up</a>"
                + "<button type=\"button\" onclick=\"if (window.callbackObj) { callbackObj.redirectToApp(); }\">Back to the app</button>");
    }

    private static void signUp(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = form(exchange);
            String user = form.get("email");
            if (user == null || user.isEmpty() || form.get("password") == null || form.get("password").isEmpty()
                    || ACCOUNTS.containsKey(user)) {
                page(exchange, 400, "Sign up", "<p id=\"signup_error\">This e-mail cannot be used.</p><a href=\"/sign-up\">Back</a>");
                return;
            }
            addAccount(user, form.get("password"), "EMP_ADMIN");
            if (form.get("company") != null && !form.get("company").isEmpty()) {
                addCustomer(user, form.get("company"));
            }
            redirect(exchange, "/login");
            return;
        }
        page(exchange, 200, "Sign up", "<form method=\"post\" action=\"/sign-up\">"
                + "<input name=\"company\" placeholder=\"Company\">"
                + "<input name=\"email\" type=\"email\" placeholder=\"E-mail\">"
                + "<input name=\"password\" type=\"password\" placeholder=\"Password\">"
                + "<button type=\"submit\">Create account</button></form>");
    }

    /**
     * Visitor management: the visitor form fills its code, RFID card and photo through the app's
     * JavaScript interface (callbackObj), which answers with readDataFromClientReturn and
     * resultFunction.
     */
    private static void controlPanel(HttpExchange exchange) throws IOException {
        Session session = session(exchange);
        if (session.user == null) {
            redirect(exchange, "/login");
            return;
        }
        Map<String, String> query = query(exchange);
        String role = ACCOUNTS.get(session.user).role;
        Map<String, String> visitor = query.get("pid") != null ? VISITORS.get(parseLong(query.get("pid"))) : null;
        String pass = "pass".equals(query.get("op")) ? "<div id=\"visitor_pass\"><h2>Visitor pass</h2><p>"
                + (visitor != null ? escape(visitor.get("name")) + " " + escape(visitor.get("code")) : "No visitor " + escape(query.get("pid")))
                + "</p></div>" : "";
        page(exchange, 200, "Control panel", pass
                + "<form method=\"post\" action=\"/visitor\" enctype=\"multipart/form-data\">"
                + "<input name=\"name\" placeholder=\"Visitor name\">"
                + "<input id=\"code\" name=\"code\" placeholder=\"Barcode\"><button type=\"button\" onclick=\"callbackObj.captureBarcode()\">Scan</button>"
                + "<input id=\"rfid\" name=\"rfid\" placeholder=\"RFID card\"><button type=\"button\" onclick=\"callbackObj.captureRFID()\">Read card</button>"
                + "<input id=\"photo\" name=\"photo\" type=\"hidden\"><img id=\"photo_preview\" alt=\"\">"
                + "<button type=\"button\" onclick=\"callbackObj.captureFace()\">Take photo</button>"
                + "<input name=\"image\" type=\"file\" accept=\"image/*\">"
                + "<button type=\"submit\">Save visitor</button></form>"
                + "<a href=\"/logout\">Log out</a>"
                + "<script>"
                + "function readDataFromClientReturn(type, value) { document.getElementById(type == 'barcode' ? 'code' : 'rfid').value = value; }"
                + "function resultFunction(image) { document.getElementById('photo').value = image;"
                + " document.getElementById('photo_preview').src = 'data:image/jpeg;base64,' + image; }"
                + "if (window.callbackObj) { callbackObj.setOauthUserRoles(JSON.stringify({currentRole: '" + role + "'})); }"
                + "</script>");
    }

    private static void saveVisitor(HttpExchange exchange) throws IOException {
        Session session = session(exchange);
        if (session.user == null || !"POST".equals(exchange.getRequestMethod())) {
            redirect(exchange, "/login");
            return;
        }
        Map<String, String> visitor = formOrMultipart(exchange);
        visitor.remove("image");
        long id = VISITORS.size() + 1;
        VISITORS.put(id, visitor);
        redirect(exchange, "/controlpanel?op=pass&pid=" + id);
    }

    private static void appointment(HttpExchange exchange) throws IOException {
        if (session(exchange).user == null) {
            redirect(exchange, "/login");
            return;
        }
        String id = query(exchange).get("appointment_id");
        Map<String, String> appointment = id != null ? APPOINTMENTS.get(parseLong(id)) : null;
        page(exchange, appointment != null ? 200 : 404, "Appointment", appointment == null ? "<p>No appointment " + escape(id) + "</p>"
                : "<div id=\"appointment\"><p>" + escape(appointment.get("visitor")) + " visits " + escape(appointment.get("host"))
                + " at " + escape(appointment.get("time")) + "</p></div>");
    }

    private static void publicBooking(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String code = path.substring(path.lastIndexOf('/') + 1);
        String company = CUSTOMERS.get(code);
        if (company == null) {
            page(exchange, 404, "Booking", "<p>Unknown customer " + escape(code) + "</p>");
            return;
        }
        page(exchange, 200, "Booking", "<h1>" + escape(company) + "</h1>" + bookingForm(code));
    }

    /**
     * A visit feedback template, template/<name>/html/<customer>: each data-field element shows that
     * field of the event report that the app hands over as callbackObj.getEventReportData().
     */
    private static void feedbackTemplate(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String code = path.substring(path.lastIndexOf('/') + 1);
        if (!path.matches("/web/public/template/[^/]+/html/[^/]+") || !CUSTOMERS.containsKey(code)) {
            page(exchange, 404, "Visit", "<p>Unknown template or customer " + escape(code) + "</p>");
            return;
        }
        page(exchange, 200, "Visit", "<h1><span data-field=\"eventLog.person.firstName\"></span> "
                + "<span data-field=\"eventLog.person.lastName\"></span></h1>"
                + "<p><span data-field=\"eventLog.eventType\"></span> <span data-field=\"eventLog.eventTimeLocal\"></span></p>"
                + "<p><span data-field=\"visitAppointment.appointmentStart\"></span> - "
                + "<span data-field=\"visitAppointment.appointmentEnd\"></span></p>"
                + "<script>var report = JSON.parse(callbackObj.getEventReportData());"
                + "document.querySelectorAll('[data-field]').forEach(function (element) {"
                + " var value = element.getAttribute('data-field').split('.').reduce(function (o, key) { return o == null ? o : o[key]; }, report);"
                + " element.textContent = value == null ? '' : value; });</script>");
    }

    /** Booking page of a kiosk device: only for a logged-in (device) account. */
    private static void kioskBooking(HttpExchange exchange) throws IOException {
        Session session = session(exchange);
        if (session.user == null) {
            redirect(exchange, "/login");
            return;
        }
        page(exchange, 200, "Booking", "<h1>Book a visit</h1>" + bookingForm(session.user)
                + "<script>var device = window.callbackObj ? callbackObj.getDeviceProperties() : '';</script>");
    }

    private static String bookingForm(String customer) {
        return "<form method=\"post\" action=\"/web/public/booking\">"
                + "<input name=\"customer\" type=\"hidden\" value=\"" + escape(customer) + "\">"
                + "<input name=\"name\" placeholder=\"Your name\">"
                + "<input name=\"host\" placeholder=\"Person to visit\">"
                + "<input name=\"time\" type=\"datetime-local\">"
                + "<button type=\"submit\">Book</button></form>";
    }

    private static void saveBooking(HttpExchange exchange) throws IOException {
        Map<String, String> booking = form(exchange);
        if (booking.get("name") == null || booking.get("name").isEmpty() || booking.get("time") == null || booking.get("time").isEmpty()) {
            page(exchange, 400, "Booking", "<p id=\"booking_error\">Name and time are required.</p>");
            return;
        }
        long id;
        synchronized (BOOKINGS) {
            BOOKINGS.add(booking);
            id = 1000 + BOOKINGS.size();
        }
        addAppointment(id, booking.get("name"), booking.get("host"), booking.get("time"));
        page(exchange, 200, "Booking", "<p id=\"booking_done\">Booking " + id + " saved for " + escape(booking.get("time")) + "</p>");
    }
    // endregion

    // region helpers
    private static Session session(HttpExchange exchange) {
        String id = cookies(exchange).get("JSESSIONID");
        Session session = id != null ? SESSIONS.get(id) : null;
        if (session == null) {
            id = UUID.randomUUID().toString();
            session = new Session();
            SESSIONS.put(id, session);
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
        }
        return session;
    }

    private static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                } else if (!part.trim().isEmpty()) {
                    cookies.put(part.trim(), "");
                }
            }
        }
        return cookies;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return parse(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
    }

    /** Reads a url-encoded or a multipart form (text parts only). */
    private static Map<String, String> formOrMultipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data")) {
            return form(exchange);
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        Map<String, String> values = new HashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int nameStart = part.indexOf("name=\"");
            int headerEnd = part.indexOf("\r\n\r\n");
            if (nameStart < 0 || headerEnd < 0) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String value = part.substring(headerEnd + 4);
            values.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return values;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                values.put(name, value);
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void page(HttpExchange exchange, int status, String title, String body) throws IOException {
        byte[] html = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, html.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(html);
        }
    }
    // endregion
}
