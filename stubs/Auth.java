/*
 * Stand-in backend: accounts and sessions of auth_session.php (login, logout, register).
 */
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Auth {
    static JSONArray accounts;
    /** Licences {id, account_id, lizenz_typ, status, payment_status, end_datum, display_id (null = free)}. */
    static JSONArray licenses;

    static void register() {
        JSONObject seed = Stub.seed("accounts.json");
        accounts = seed.getJSONArray("accounts");
        licenses = seed.getJSONArray("licenses");
        Stub.PAGES.put("/auth_session.php", Auth::handle);
    }

    static JSONObject account(int id) { return Stub.find(accounts, "id", id); }

    private static Stub.Reply handle(Stub.Request request) {
        if (!request.method.equals("POST")) return Stub.fail(405, "Nur POST.");
        Map<String, String> form = Stub.form(request.text());
        switch (form.getOrDefault("action", "")) {
            case "login": return login(form);
            case "logout":
                if (request.session != null) {
                    Stub.SESSIONS.remove(request.session);
                    Stub.CSRF.remove(request.session);
                }
                return Stub.ok(new JSONObject()).header("Set-Cookie", "PHPSESSID=deleted; Path=/; Max-Age=0");
            case "register": return signUp(form);
            default: return Stub.fail(400, "Unbekannte Aktion.");
        }
    }

    private static Stub.Reply login(Map<String, String> form) {
        String login = form.getOrDefault("login", "").trim();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            boolean named = login.equalsIgnoreCase(account.getString("email")) || login.equals(account.optString("login"));
            if (named && account.getString("password").equals(form.get("password"))) {
                String session = Stub.hex(16);
                Stub.SESSIONS.put(session, account.getInt("id"));
                Stub.CSRF.put(session, Stub.hex(32));
                return Stub.ok(new JSONObject()).header("Set-Cookie", "PHPSESSID=" + session + "; Path=/; Secure; HttpOnly");
            }
        }
        return Stub.fail(200, "E-Mail, Benutzername oder Passwort ist falsch.");
    }

    private static Stub.Reply signUp(Map<String, String> form) {
        String email = form.getOrDefault("email", "").trim();
        if (email.isEmpty() || form.getOrDefault("first_name", "").isEmpty() || form.getOrDefault("last_name", "").isEmpty()) {
            return Stub.fail(200, "Bitte Vorname, Nachname und E-Mail angeben.");
        }
        if (Stub.find(accounts, "email", email) != null) {
            return Stub.fail(200, "Diese E-Mail-Adresse ist bereits registriert.");
        }
        String password = form.getOrDefault("password", "");
        if (password.length() < 6 || !password.equals(form.get("password_confirm"))) {
            return Stub.fail(200, "Die Passwörter stimmen nicht überein oder sind zu kurz.");
        }
        JSONObject account = new JSONObject().put("id", Stub.nextId("account", accounts.length()))
                .put("login", email).put("password", password);
        for (String field : new String[]{"email", "first_name", "last_name", "phone", "mobile", "address", "district",
                "postal_code", "city", "country", "latitude", "longitude", "formatted_address"}) {
            account.put(field, form.getOrDefault(field, "").trim());
        }
        accounts.put(account);
        return Stub.ok(new JSONObject().put("email_sent", true)
                .put("message", "Konto angelegt. Bitte E-Mail-Adresse bestätigen."));
    }
}
