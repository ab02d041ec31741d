/*
 * Drives AiClient against an HTTP server run inside the test on a free loopback port, whose
 * endpoints are set through system properties before AiClient is used. The server's handler
 * records, per request path, the exchange and its body, then replies with the answer queued in
 * ANSWERS or a 404 JSON error by default. Each test sets cfg.aiProvider and its answers, calls
 * AiClient.complete or models, then inspects the headers and JSON sent. reset() restores keys,
 * models and the Ollama URL before each test; stop() shuts the server and saves a config with
 * provider and keys cleared. The last test checks Classifier labels on built messages.
 */
package fr.selvavia.mail.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.selvavia.mail.config.AppConfig;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** AiClient contre un petit serveur HTTP du test, qui note chaque requête et rend la réponse prévue. */
class AiClientTest {

    /**
     * One queued reply: HTTP status and body text.
     */
    private record Answer(int status, String body) {}

    /**
     * Keyed by request path; concurrent maps since the handler runs on a server thread while the
     * test thread reads them.
     */
    private static final Map<String, Answer> ANSWERS = new ConcurrentHashMap<>();
    private static final Map<String, HttpExchange> SEEN = new ConcurrentHashMap<>();
    private static final Map<String, String> BODIES = new ConcurrentHashMap<>();
    private static final HttpServer SERVER;

    static {
        try {
            // Port 0 lets the system choose a free port; backlog 0 takes the default.
            SERVER = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        SERVER.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            SEEN.put(path, ex);
            // The body is read in full before replying so tests can parse it as JSON afterwards.
            BODIES.put(path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Answer a = ANSWERS.getOrDefault(path, new Answer(404, "{\"error\":{\"message\":\"inconnu\"}}"));
            byte[] out = a.body().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(a.status(), out.length);
            ex.getResponseBody().write(out);
            // The saved HttpExchange is still read later for its method and request headers.
            ex.close();
        });
        SERVER.start();
        String base = "http://127.0.0.1:" + SERVER.getAddress().getPort();
        // Lu une fois, au chargement d'AiClient : posé avant tout appel.
        System.setProperty("rkmail.ai.anthropic", base + "/anthropic");
        System.setProperty("rkmail.ai.openai", base + "/openai");
    }

    /**
     * The shared AppConfig singleton; AiClient is expected to read its provider, keys and models
     * from it.
     */
    private final AppConfig cfg = AppConfig.get();

    @BeforeEach
    void reset() {
        ANSWERS.clear();
        SEEN.clear();
        BODIES.clear();
        cfg.aiClaudeKey = "cle-claude";
        cfg.aiOpenAiKey = "cle-openai";
        cfg.aiClaudeModel = "claude-test";
        cfg.aiOpenAiModel = "gpt-test";
        // Ollama points at this same server's root, so its requests arrive on /api/tags and
        // /api/chat.
        cfg.aiOllamaUrl = "http://127.0.0.1:" + SERVER.getAddress().getPort() + "/";
        // An empty model leaves AiClient to choose one from /api/tags, as the Ollama test checks.
        cfg.aiOllamaModel = "";
    }

    @AfterAll
    static void stop() {
        SERVER.stop(0);
        // Saving writes the cleared provider and keys to disk, so no test key remains in
        // config.properties.
        AppConfig cfg = AppConfig.get();
        cfg.aiProvider = "";
        cfg.aiClaudeKey = "";
        cfg.aiOpenAiKey = "";
        cfg.save();
    }

    @Test
    void claudeAndOpenAiRequestsAndAnswers() throws Exception {
        cfg.aiProvider = "claude";
        ANSWERS.put("/anthropic/messages", new Answer(200,
                "{\"content\":[{\"type\":\"text\",\"text\":\"Bonjour \"},{\"type\":\"tool_use\"},{\"type\":\"text\",\"text\":\"Bob\"}]}"));
        assertEquals("Bonjour Bob", AiClient.complete("système", "consigne"));
        HttpExchange ex = SEEN.get("/anthropic/messages");
        assertEquals("POST", ex.getRequestMethod());
        assertEquals("cle-claude", ex.getRequestHeaders().getFirst("x-api-key"));
        assertEquals("2023-06-01", ex.getRequestHeaders().getFirst("anthropic-version"));
        JSONObject body = new JSONObject(BODIES.get("/anthropic/messages"));
        assertEquals("claude-test", body.getString("model"));
        assertEquals("système", body.getString("system"));
        assertEquals("consigne", body.getJSONArray("messages").getJSONObject(0).getString("content"));

        cfg.aiProvider = "openai";
        ANSWERS.put("/openai/chat/completions", new Answer(200,
                "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"  Réponse GPT \\n\"}}]}"));
        assertEquals("Réponse GPT", AiClient.complete("sys", "user"));
        assertEquals("Bearer cle-openai", SEEN.get("/openai/chat/completions").getRequestHeaders().getFirst("Authorization"));
        JSONObject o = new JSONObject(BODIES.get("/openai/chat/completions"));
        // The messages array carries the system prompt first, then the user prompt.
        assertEquals("system", o.getJSONArray("messages").getJSONObject(0).getString("role"));
        assertEquals("user", o.getJSONArray("messages").getJSONObject(1).getString("content"));

        ANSWERS.put("/openai/models", new Answer(200,
                "{\"data\":[{\"id\":\"gpt-4o\"},{\"id\":\"tts-1\"},{\"id\":\"gpt-4o-mini\"},{\"id\":\"gpt-4o-audio-preview\"}]}"));
        // Of four ids, the speech and audio models are left out, and gpt-4o-mini is expected
        // before gpt-4o.
        assertEquals(List.of("gpt-4o-mini", "gpt-4o"), AiClient.models(AiClient.Provider.OPENAI, "cle-openai"));
    }

    @Test
    void refusalsBecomeReadableMessages() {
        cfg.aiProvider = "claude";
        ANSWERS.put("/anthropic/messages", new Answer(401, "{\"error\":{\"message\":\"invalid x-api-key\"}}"));
        Exception e = assertThrows(IllegalStateException.class, () -> AiClient.complete("s", "u"));
        // A 401 becomes a fixed message pointing to the settings, not the server's own text.
        assertEquals("Clé Claude refusée : vérifiez-la dans Réglages > Assistant IA.", e.getMessage());
        ANSWERS.put("/anthropic/messages", new Answer(404, "{\"error\":{\"message\":\"model: claude-test\"}}"));
        e = assertThrows(IllegalStateException.class, () -> AiClient.complete("s", "u"));
        // A 404 keeps the server's message at the end of the text.
        assertTrue(e.getMessage().startsWith("Modèle introuvable pour cette clé") && e.getMessage().endsWith("model: claude-test"),
                e.getMessage());
        // A blank key counts as not configured.
        cfg.aiClaudeKey = " ";
        e = assertThrows(IllegalStateException.class, () -> AiClient.complete("s", "u"));
        assertTrue(e.getMessage().startsWith("Assistant IA non configuré"));
    }

    @Test
    void ollamaStreamsWithoutThinkingAndChoosesItsModel() throws Exception {
        cfg.aiProvider = "ollama";
        // The expected pick, moyen:7b, is neither the smallest nor the largest model, and the
        // slightly smaller coder model is passed over.
        ANSWERS.put("/api/tags", new Answer(200, "{\"models\":["
                + "{\"name\":\"qwen-coder:7b\",\"size\":4000000000},"
                + "{\"name\":\"petit:1b\",\"size\":1500000000},"
                + "{\"name\":\"grand:13b\",\"size\":7000000000},"
                + "{\"name\":\"moyen:7b\",\"size\":4100000000}]}"));
        // Newline-separated JSON chunks: a think section split over two chunks, a blank line, a
        // done line, and a line after it that must be ignored.
        ANSWERS.put("/api/chat", new Answer(200, String.join("\n",
                "{\"message\":{\"content\":\"<think>je réfléchis\"},\"done\":false}",
                "{\"message\":{\"content\":\"</think>Bon\"},\"done\":false}",
                "",
                "{\"message\":{\"content\":\"jour \"},\"done\":false}",
                "{\"message\":{\"content\":\"\"},\"done\":true}",
                "{\"message\":{\"content\":\"après la fin\"},\"done\":false}")));
        List<String> pieces = new ArrayList<>();
        assertEquals("Bonjour", AiClient.complete("s", "u", pieces::add));
        // Traced chunk by chunk: the think chunk gives "", the next gives "Bon", the blank line
        // gives nothing, then "Bonjour "; the done line and the line after add no piece, and the
        // result is trimmed to Bonjour.
        assertEquals(List.of("", "Bon", "Bonjour "), pieces);
        assertEquals("moyen:7b", new JSONObject(BODIES.get("/api/chat")).getString("model"));
        // The chosen model is written back into cfg so later calls reuse it.
        assertEquals("moyen:7b", cfg.aiOllamaModel, "choix mémorisé");

        ANSWERS.put("/api/chat", new Answer(404, "{\"error\":\"model not found\"}"));
        Exception e = assertThrows(IllegalStateException.class, () -> AiClient.complete("s", "u"));
        // With the remembered model, a 404 from /api/chat must produce a message naming that
        // model.
        assertTrue(e.getMessage().startsWith("Modèle « moyen:7b » absent d'Ollama"), e.getMessage());
    }

    /**
     * Extra arguments are header name and value pairs taken two at a time, so their count must be
     * even.
     */
    private static MimeMessage message(String from, String subject, String... headers) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(from);
        m.setSubject(subject);
        for (int i = 0; i < headers.length; i += 2) m.setHeader(headers[i], headers[i + 1]);
        return m;
    }

    @Test
    void classifierTellsAdsNotificationsAndPersonalMail() throws Exception {
        // A List-Unsubscribe header marks bulk mail as an ad.
        assertEquals(Classifier.AD, Classifier.classify(message("newsletter@boutique.fr", "Soldes : -30 % sur tout",
                "List-Unsubscribe", "<mailto:stop@boutique.fr>"), "newsletter@boutique.fr", "Soldes : -30 % sur tout"));
        // A no-reply sender with no special header is a notification.
        assertEquals(Classifier.NOTIFICATION, Classifier.classify(message("no-reply@banque.fr", "Nouvelle connexion détectée"),
                "no-reply@banque.fr", "Nouvelle connexion détectée"));
        // An Auto-Submitted reply from a personal address is still a notification.
        assertEquals(Classifier.NOTIFICATION, Classifier.classify(message("jean@exemple.fr", "Absent",
                "Auto-Submitted", "auto-replied"), "jean@exemple.fr", "Absent"));
        // A personal address with no such header gets no label.
        assertEquals(Classifier.NONE, Classifier.classify(message("jean.dupont@exemple.fr", "Déjeuner jeudi ?"),
                "jean.dupont@exemple.fr", "Déjeuner jeudi ?"));
    }
}
