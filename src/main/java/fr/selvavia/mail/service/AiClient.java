package fr.selvavia.mail.service;

import fr.selvavia.mail.config.AppConfig;

import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Assistant IA : résumé d'e-mails, rédaction de réponses et de signatures,
 * au choix Claude (Anthropic), ChatGPT (OpenAI) ou Ollama. Clés, modèles et
 * adresse Ollama : Réglages > Assistant IA.
 */
public final class AiClient {

    public enum Provider {
        CLAUDE("claude", "Claude (Anthropic)"),
        OPENAI("openai", "ChatGPT (OpenAI)"),
        OLLAMA("ollama", "Ollama (modèle local)");

        public final String id;
        public final String label;

        Provider(String id, String label) {
            this.id = id;
            this.label = label;
        }

        /** Nom court pour les messages d'erreur (sans les parenthèses de label). */
        public String shortName() {
            return switch (this) {
                case CLAUDE -> "Claude";
                case OPENAI -> "ChatGPT";
                case OLLAMA -> "Ollama";
            };
        }

        /** Vrai pour le fournisseur qui tourne sur une instance Ollama. */
        public boolean local() {
            return this == OLLAMA;
        }

        public static Provider of(String id) {
            for (Provider p : values()) if (p.id.equals(id)) return p;
            return null;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** URLs des API, surchargeables par propriété système
     *  (-Drkmail.ai.<x>=…) pour pointer un serveur de test sans changer le
     *  défaut. */
    private static final String ANTHROPIC = System.getProperty(
            "rkmail.ai.anthropic", "https://api.anthropic.com/v1");
    private static final String ANTHROPIC_VERSION = "2023-06-01";
    private static final String OPENAI = System.getProperty(
            "rkmail.ai.openai", "https://api.openai.com/v1");

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    private AiClient() {
    }

    /** Fournisseur actif, ou null (assistant non configuré). */
    public static Provider active() {
        AppConfig cfg = AppConfig.get();
        Provider p = Provider.of(cfg.aiProvider);
        if (p == null) return null;
        // Ollama needs no key, only a non-blank address. The other providers count as configured
        // only with a non-blank trimmed key.
        if (p == Provider.OLLAMA)
            return cfg.aiOllamaUrl.isBlank() ? null : p;
        return key(p).isBlank() ? null : p;
    }

    static String key(Provider p) {
        AppConfig cfg = AppConfig.get();
        // Any provider other than CLAUDE reads the OpenAI key, so for OLLAMA this returns that
        // key, and send() ignores it.
        return (p == Provider.CLAUDE ? cfg.aiClaudeKey : cfg.aiOpenAiKey).trim();
    }

    /** Complétion (sans diffusion partielle). */
    public static String complete(String system, String user) throws Exception {
        return complete(system, user, null);
    }

    /**
     * Un tour de complétion. Avec Ollama, le résultat peut être diffusé au fil
     * de l'eau via {@code onPartial} ; Anthropic et OpenAI rendent une réponse
     * en un seul bloc, sans diffusion partielle.
     */
    public static String complete(String system, String user, Consumer<String> onPartial) throws Exception {
        // The provider is checked again on every call, so a settings change takes effect without a
        // restart.
        Provider p = active();
        if (p == null)
            throw new IllegalStateException(
                    "Assistant IA non configuré : Réglages > Assistant IA.");
        AppConfig cfg = AppConfig.get();
        if (p == Provider.CLAUDE) {
            // A blank setting falls back to a fixed model name. This branch does not save that
            // name to the settings.
            String model = cfg.aiClaudeModel.isBlank() ? "claude-sonnet-5-5"
                    : cfg.aiClaudeModel.trim();
            JSONObject body = new JSONObject()
                    .put("model", model)
                    .put("max_tokens", 2000)
                    .put("system", system)
                    .put("messages", new JSONArray().put(
                            new JSONObject().put("role", "user").put("content", user)));
            JSONObject r = send(p,
                    HttpRequest.newBuilder(URI.create(ANTHROPIC + "/messages"))
                            .POST(HttpRequest.BodyPublishers.ofString(
                                    body.toString(), StandardCharsets.UTF_8)));
            StringBuilder out = new StringBuilder();
            JSONArray content = r.optJSONArray("content");
            if (content != null)
                for (int i = 0; i < content.length(); i++) {
                    JSONObject c = content.getJSONObject(i);
                    // Only text blocks are joined. Other block types are skipped, and a missing
                    // content array gives "".
                    if ("text".equals(c.optString("type")))
                        out.append(c.optString("text"));
                }
            return out.toString().trim();
        }
        if (p == Provider.OLLAMA)
            return ollamaChat(system, user, onPartial);

        // A blank OpenAI model setting triggers an extra /models request and saves the chosen
        // model, so only the first call pays that cost.
        String model = cfg.aiOpenAiModel.isBlank() ? defaultOpenAiModel()
                : cfg.aiOpenAiModel.trim();
        JSONObject body = new JSONObject()
                .put("model", model)
                .put("messages", new JSONArray()
                        .put(new JSONObject().put("role", "system").put("content", system))
                        .put(new JSONObject().put("role", "user").put("content", user)));
        JSONObject r = send(p,
                HttpRequest.newBuilder(URI.create(OPENAI + "/chat/completions"))
                        .POST(HttpRequest.BodyPublishers.ofString(
                                body.toString(), StandardCharsets.UTF_8)));
        JSONArray choices = r.optJSONArray("choices");
        // No choices, or a choice without a message, gives "" instead of an error.
        if (choices == null || choices.isEmpty()) return "";
        JSONObject msg = choices.getJSONObject(0).optJSONObject("message");
        return msg == null ? "" : msg.optString("content", "").trim();
    }

    /** Modèles installés dans Ollama (/api/tags). {@code baseUrl} : adresse
     *  saisie dans les réglages (test avant d'enregistrer) ; null ou vide ⇒
     *  instance configurée. */
    public static List<String> ollamaModels(String baseUrl) throws Exception {
        String base = baseUrl != null && !baseUrl.isBlank()
                ? baseUrl.trim().replaceAll("/+$", "") : ollamaBase();
        // The address is given explicitly, so the settings can test it before it is saved. The ""
        // key is ignored for Ollama.
        JSONObject r = send(Provider.OLLAMA, "",
                HttpRequest.newBuilder(
                        URI.create(base + "/api/tags")).GET());
        List<String> ids = new ArrayList<>();
        JSONArray data = r.optJSONArray("models");
        if (data != null)
            for (int i = 0; i < data.length(); i++)
                ids.add(data.getJSONObject(i).optString("name"));
        return ids;
    }

    /**
     * Chat Ollama au fil de l'eau (NDJSON) : chaque ligne livre le fragment
     * suivant et, à chaque fragment, {@code onPartial} reçoit le texte
     * accumulé (réflexion masquée). Timeout de 300 s : le chargement du modèle
     * peut être long.
     */
    private static String ollamaChat(String system, String user,
                                     Consumer<String> onPartial) throws Exception {
        AppConfig cfg = AppConfig.get();
        // A blank model setting triggers defaultOllamaModel(), which queries /api/tags and saves
        // its choice before the chat starts.
        String model = cfg.aiOllamaModel.isBlank() ? defaultOllamaModel()
                : cfg.aiOllamaModel.trim();
        JSONObject body = ollamaBody(model)
                .put("stream", true)
                // Modèles de réflexion : désactive la chaîne de pensée.
                // Ignoré par les modèles sans réflexion.
                .put("think", false)
                .put("messages", new JSONArray()
                        .put(new JSONObject().put("role", "system").put("content", system))
                        .put(new JSONObject().put("role", "user").put("content", user)));
        HttpRequest req = HttpRequest.newBuilder(
                        URI.create(ollamaBase() + "/api/chat"))
                .timeout(Duration.ofSeconds(300))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(
                        body.toString(), StandardCharsets.UTF_8))
                .build();
        HttpResponse<Stream<String>> r;
        try {
            // Lines are read as they arrive, which allows partial display. ConnectException is
            // handled here because this request does not go through send().
            r = HTTP.send(req, HttpResponse.BodyHandlers.ofLines());
        } catch (ConnectException e) {
            throw new IllegalStateException(
                    "Ollama ne répond pas à " + req.uri().getHost()
                    + " : vérifiez qu'il est lancé (ollama serve) et "
                    + "l'adresse dans Réglages > Assistant IA.");
        }
        StringBuilder out = new StringBuilder();
        // Corps d'une réponse en erreur (statut non 2xx), lu pour en extraire
        // le détail.
        StringBuilder errBody = new StringBuilder();
        try (Stream<String> lines = r.body()) {
            for (String line : (Iterable<String>) lines::iterator) {
                if (line.isBlank()) continue;
                // A non-2xx status is known before any line is read, so error bodies are collected
                // whole instead of parsed line by line; parsing them as stream chunks would throw
                // on the first line.
                if (r.statusCode() / 100 != 2) {
                    errBody.append(line);
                    continue;
                }
                // Each non-blank line of a 2xx stream is one JSON object. A line that is not JSON
                // throws here and ends the call.
                JSONObject js = new JSONObject(line);
                if (js.has("error"))
                    throw new IllegalStateException(
                            "Ollama : " + js.optString("error"));
                JSONObject msg = js.optJSONObject("message");
                // The callback gets the whole text so far, not the new fragment. For "Bon" then
                // "jour" it receives "Bon" and then "Bonjour", with any thinking block removed.
                if (msg != null && !msg.optString("content").isEmpty()) {
                    out.append(msg.optString("content"));
                    if (onPartial != null)
                        onPartial.accept(withoutThinking(out.toString()));
                }
                // The stream is left as soon as the server marks it done. Any lines after that are
                // never read, and closing the stream releases the connection.
                if (js.optBoolean("done")) break;
            }
        }
        // The status is checked only after the body is drained, so the server's error text can be
        // included in the message. A 404 here means the requested model is not installed.
        if (r.statusCode() / 100 != 2) {
            String detail = "";
            try {
                // An error body that is not a single JSON object leaves the detail empty instead
                // of hiding the status.
                detail = new JSONObject(errBody.toString()).optString("error");
            } catch (Exception ignore) {
            }
            throw new IllegalStateException(
                    r.statusCode() == 404
                            ? "Modèle « " + model + " » absent d'Ollama : "
                            + "choisissez-en un autre dans Réglages > "
                            + "Assistant IA. " + detail
                            : "Ollama a répondu " + r.statusCode()
                            + (detail.isBlank() ? "" : " : " + detail));
        }
        // Si le modèle a quand même émis des balises de réflexion, elles sont
        // retirées avant tout affichage.
        return withoutThinking(out.toString()).trim();
    }

    /** Corps commun des appels /api/chat et /api/generate (modèle + garder
     *  le modèle en mémoire + fenêtre de contexte). */
    private static JSONObject ollamaBody(String model) {
        // keep_alive and num_ctx are sent on every call, the warm-up included, so the preloaded
        // model matches the one the chat will use.
        return new JSONObject()
                .put("model", model)
                .put("keep_alive", OLLAMA_KEEP)
                .put("options", new JSONObject().put("num_ctx", OLLAMA_CTX));
    }

    /** Fenêtre de contexte Ollama, déclarée à chaque appel pour que le
     *  système, l'e-mail et la réponse tiennent sans troncature. */
    private static final int OLLAMA_CTX = 8192;
    /** Durée pendant laquelle Ollama garde le modèle en mémoire entre les
     *  appels. */
    private static final String OLLAMA_KEEP = "30m";

    /** Retire les blocs de réflexion <think>…</think> fermés, puis tout ce
     *  qui suit une balise <think> restée ouverte. */
    static String withoutThinking(String s) {
        // The non-greedy match with DOTALL removes each closed block separately, even across
        // lines. "a<think>x</think>b<think>y" becomes "ab".
        String t = s.replaceAll("(?s)<think>.*?</think>", "");
        int open = t.indexOf("<think>");
        // An unclosed <think> means reasoning is still streaming, so everything after it is hidden
        // until the closing tag arrives.
        return open >= 0 ? t.substring(0, open) : t;
    }

    /** Préchauffe discret : charge le modèle Ollama en mémoire, sans texte à
     *  générer, dans un thread démon. Sans effet si Ollama n'est pas le
     *  fournisseur actif ; toute erreur est ignorée. */
    public static void warmUp() {
        // When the provider is not Ollama, nothing starts and no thread is created.
        if (active() != Provider.OLLAMA) return;
        Thread t = new Thread(() -> {
            try {
                AppConfig cfg = AppConfig.get();
                String model = cfg.aiOllamaModel.isBlank() ? defaultOllamaModel()
                        : cfg.aiOllamaModel.trim();
                // /api/generate sans prompt : Ollama charge le modèle et ne
                // génère rien.
                JSONObject body = ollamaBody(model);
                HttpRequest.Builder b = HttpRequest.newBuilder(
                                URI.create(ollamaBase() + "/api/generate"))
                        .timeout(Duration.ofSeconds(300))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(
                                body.toString(), StandardCharsets.UTF_8));
                // The response body is discarded. Only the side effect of loading the model
                // matters.
                HTTP.send(b.build(), HttpResponse.BodyHandlers.discarding());
            } catch (Exception ignore) {
                // préchauffage discret : l'appel réel signalera toute panne
            }
        }, "ollama-warmup");
        // A daemon thread does not keep the JVM alive if the load is still running at exit.
        t.setDaemon(true);
        t.start();
    }

    /** Base de l'Ollama configuré (sans / final). */
    private static String ollamaBase() {
        // This reads the saved setting on each call. Trailing slashes are removed, as for a typed
        // address.
        return AppConfig.get().aiOllamaUrl.trim().replaceAll("/+$", "");
    }

    /** Modèle Ollama choisi d'office et mémorisé : écarte les modèles de
     *  code, d'OCR, de vision et d'embeddings, et prend le plus petit des
     *  autres d'au moins 2 Go ; à défaut, le premier modèle installé. */
    private static String defaultOllamaModel() throws Exception {
        JSONObject r = send(Provider.OLLAMA, "",
                HttpRequest.newBuilder(
                        URI.create(ollamaBase() + "/api/tags")).GET());
        JSONArray data = r.optJSONArray("models");
        if (data != null && !data.isEmpty()) {
            String pick = null, first = null;
            long best = Long.MAX_VALUE;
            for (int i = 0; i < data.length(); i++) {
                JSONObject m = data.getJSONObject(i);
                String name = m.optString("name");
                if (first == null) first = name;
                long size = m.optLong("size");
                // Specialised models are skipped before the size test. Among the rest, the
                // smallest one of at least 2 000 000 000 bytes wins: with 1.5 GB, 4 GB and 7 GB
                // models, the 4 GB one is picked.
                if (name.matches("(?i).*(coder|code|ocr|vision|embed|llava|minicpm-v).*"))
                    continue;
                if (size >= 2_000_000_000L && size < best) {
                    best = size;
                    pick = name;
                }
            }
            // If no model passes both tests, the first listed name is used. The choice is saved,
            // so later calls read it from the settings instead of querying /api/tags again.
            String chosen = pick != null ? pick : first;
            AppConfig cfg = AppConfig.get();
            cfg.aiOllamaModel = chosen;
            cfg.save();
            return chosen;
        }
        // An empty or missing model list stops the call, since there is nothing to choose from.
        throw new IllegalStateException("Aucun modèle installé dans Ollama : "
                + "lancez par exemple « ollama pull mistral » puis réessayez.");
    }

    /** Modèles proposés pour la liste de Réglages (ordre inverse pour OpenAI). */
    public static List<String> models(Provider p, String key) throws Exception {
        // Ollama ignores the key argument and lists models from the configured instance.
        if (p == Provider.OLLAMA) return ollamaModels(null);
        String base = p == Provider.CLAUDE ? ANTHROPIC : OPENAI;
        JSONObject r = send(p, key,
                HttpRequest.newBuilder(URI.create(
                        base + "/models" + (p == Provider.CLAUDE ? "?limit=100" : ""))).GET());
        List<String> ids = new ArrayList<>();
        JSONArray data = r.optJSONArray("data");
        if (data != null)
            for (int i = 0; i < data.length(); i++) {
                String id = data.getJSONObject(i).optString("id");
                // All Claude models are kept. OpenAI ids go through the chat-model filter.
                if (p == Provider.CLAUDE || isOpenAiChatModel(id)) ids.add(id);
            }
        if (p == Provider.OPENAI)
            ids.sort(Comparator.reverseOrder());
        return ids;
    }

    /** Modèle de chat texte ChatGPT — filtre les modèles OpenAI inutiles ici
     *  (audio, temps réel, tts, transcription, image, recherche, instruct,
     *  embeddings, modération). */
    static boolean isOpenAiChatModel(String id) {
        // Only ids starting with "gpt-" are kept, which excludes other OpenAI model families. The
        // regex then drops non-chat variants anywhere in the id.
        return id.startsWith("gpt-")
                && !id.matches(".*(audio|realtime|tts|transcribe|image|search"
                + "|instruct|embedding|moderation).*");
    }

    /** Modèle ChatGPT mémorisé d'office : le premier gpt-*-mini de la liste,
     *  sinon le premier modèle disponible. */
    private static String defaultOpenAiModel() throws Exception {
        // This calls models() with the stored key, which also reverses the list. ids.get(0) is
        // therefore the highest sorted id, not the one the API returned first.
        List<String> ids = models(Provider.OPENAI, key(Provider.OPENAI));
        String pick = ids.stream()
                .filter(id -> id.matches("gpt-[0-9.]+o?-mini"))
                .findFirst()
                .orElse(ids.isEmpty() ? null : ids.get(0));
        if (pick == null)
            throw new IllegalStateException("Aucun modèle ChatGPT disponible pour cette clé.");
        AppConfig cfg = AppConfig.get();
        cfg.aiOpenAiModel = pick;
        cfg.save();
        return pick;
    }

    private static JSONObject send(Provider p, HttpRequest.Builder b) throws Exception {
        return send(p, key(p), b);
    }

    private static JSONObject send(Provider p, String key, HttpRequest.Builder b) throws Exception {
        // Ollama gets 300 s because loading a model can take long. The remote APIs get 90 s. The
        // builder is changed in place, so the caller's builder carries these headers.
        b.timeout(Duration.ofSeconds(p == Provider.OLLAMA ? 300 : 90))
                .header("Content-Type", "application/json");
        // Ollama gets no authentication header. For Ollama calls the key argument is passed as ""
        // and never used.
        if (p == Provider.CLAUDE)
            b.header("x-api-key", key).header("anthropic-version", ANTHROPIC_VERSION);
        else if (p == Provider.OPENAI)
            b.header("Authorization", "Bearer " + key);
        HttpResponse<String> r;
        try {
            r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (ConnectException e) {
            // Only an unreachable Ollama is turned into a user message naming the host. For the
            // remote APIs the ConnectException is rethrown unchanged.
            if (p == Provider.OLLAMA) {
                throw new IllegalStateException(
                        "Ollama ne répond pas à " + b.build().uri().getHost()
                        + " : vérifiez qu'il est lancé (ollama serve) et "
                        + "l'adresse dans Réglages > Assistant IA.");
            }
            throw e;
        }
        JSONObject js;
        // Parsing runs before the status check, so error bodies can supply a detail. A body that
        // is not JSON, for example an HTML proxy page, becomes an empty object.
        try {
            js = new JSONObject(r.body());
        } catch (Exception notJson) {
            js = new JSONObject();
        }
        if (r.statusCode() / 100 == 2) return js;

        // Messages en français, clairs pour l'utilisateur.
        Object err = js.opt("error");
        // The error field may be an object with a message, as OpenAI and Anthropic send, or a
        // plain string, as Ollama sends. Both are reduced to a single detail text.
        String detail = err instanceof JSONObject o ? o.optString("message")
                : err == null ? "" : err.toString();
        String who = p.shortName();
        // Status codes are mapped to user-facing French messages. 401 deliberately omits the
        // detail, while unmapped codes show both the code and the detail.
        throw new IllegalStateException(switch (r.statusCode()) {
            case 401 -> "Clé " + who + " refusée : vérifiez-la dans "
                    + "Réglages > Assistant IA.";
            case 403 -> "Accès refusé par " + who + " (droits de la clé). "
                    + detail;
            case 404 -> (p == Provider.OLLAMA
                    ? "Modèle absent d'Ollama (installez-le avec « ollama pull »)"
                            + " ou adresse incorrecte. "
                    : "Modèle introuvable pour cette clé : choisissez-en un autre "
                            + "dans Réglages > Assistant IA. ") + detail;
            case 429 -> "Limite ou crédit " + who + " atteint : réessayez plus "
                    + "tard ou vérifiez votre facturation. " + detail;
            case 529, 503, 502 -> who + " est momentanément surchargé : "
                    + "réessayez dans un instant.";
            default -> who + " a répondu " + r.statusCode()
                    + (detail.isBlank() ? "" : " : " + detail);
        });
    }

    /** Système de résumé d'e-mails. */
    public static final String SUMMARY_SYSTEM =
            "Tu résumes des e-mails en français, de façon factuelle. "
            + "Réponds en texte simple, sans Markdown : une phrase de "
            + "synthèse, puis les points importants (demandes, dates, "
            + "montants, pièces jointes citées) en lignes commençant par "
            + "« - », puis « À faire : » suivi de l'action attendue de la "
            + "part du destinataire, ou « Aucune action ».";

    /** Système d'écriture de signature (Réglages). */
    public static final String SIGNATURE_SYSTEM =
            "Tu crées des signatures d'e-mail professionnelles et sobres. "
            + "Réponds uniquement par les lignes de la signature, en texte "
            + "simple, une information par ligne, sans Markdown, sans formule "
            + "de politesse, sans commentaire. Ordre : nom, fonction s'il y en "
            + "a une, société, puis coordonnées. Recopie le nom et la société "
            + "exactement comme écrits, majuscules comprises. Utilise "
            + "uniquement les informations fournies : n'invente aucun numéro, "
            + "aucune adresse, aucun site ni aucune fonction. 6 lignes au maximum.";

    /**
     * Système de l'aide à la rédaction des réponses : l'IA écrit le corps du
     * message. Quand une signature existe, l'IA s'arrête à la formule de
     * politesse ; sinon elle termine par le nom de l'expéditeur.
     * {@code style} est le souhait libre de l'utilisateur (ton, longueur,
     * instructions).
     */
    public static String writerSystem(String senderName, String style, boolean hasSignature) {
        String name = senderName == null ? "" : senderName.trim();
        // Si le nom collé est une signature multi-lignes, on n'a besoin que du
        // nom (1re ligne) pour dire à qui l'assistant s'adresse dans le texte.
        String who = name.contains("\n") ? name.substring(0, name.indexOf('\n')).trim() : name;

        // Avec une signature, l'IA ne la produit pas et s'arrête à la
        // formule de politesse ; la signature est ajoutée automatiquement.
        String ending;
        if (hasSignature) {
            ending = "Termine toujours par une formule de politesse adaptée (par "
                    + "exemple « Cordialement, ») mais sans ton nom : la signature de "
                    + "l'expéditeur est ajoutée automatiquement juste en dessous. ";
        } else {
            ending = "Termine toujours par une formule de politesse adaptée (par "
                    + "exemple « Cordialement, ») suivie, à la ligne, du nom de "
                    + "l'expéditeur"
                    + (name.isEmpty() ? "" : ", exactement ces lignes :\n" + name + "\n")
                    + " ";
        }

        return "Tu es l'assistant de rédaction d'e-mails de " + (who.isEmpty() ? "l'utilisateur" : who)
                + ". Écris uniquement le message, prêt à envoyer : pas d'objet, pas "
                + "de commentaire avant ou après, pas de champs à compléter entre "
                + "crochets. "
                + ending
                + "Texte simple, paragraphes séparés par une ligne vide, sans "
                + "Markdown. Réponds dans la langue du message auquel on répond (le "
                + "français par défaut). N'invente ni dates, ni montants, ni "
                + "engagements qui ne figurent pas dans le message ou la consigne. "
                + (style == null || style.isBlank() ? ""
                                   : "Style souhaité, à respecter même si le correspondant écrit autrement (vouvoiement ou tutoiement compris) : "
                                             + style.trim());
    }
}
