/*
 * Holds two fixed dictionaries of UI text, one French and one English, filled once in the static
 * initializer, plus one shared language switch. t picks the dictionary for the current language
 * and looks the key up there, returning the key itself when it is absent. setLang, toggleLang and
 * getLang read or change that single static field, so a switch affects every later lookup from
 * anywhere in the program. Text already placed in components keeps its old language until it is
 * looked up again, since this class notifies no one.
 */
package com.pelsanix.mqttmonitor.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * Minimal i18n — key → FR/EN string map.
 * Call I18n.t("key") anywhere in the UI.
 */
public class I18n {

    /**
     * Each constant selects one of the two maps below in t.
     */
    public enum Lang { FR, EN }
    /**
     * Starts as FR when the class loads, so lookups return French until setLang or toggleLang is
     * called; being static, it is shared by every caller rather than held per window.
     */
    private static Lang current = Lang.FR;

    /**
     * Keys are dotted names grouped by screen area, such as header, ssl, btn, filter and rules;
     * both maps are written only inside the static block below and nowhere else in this class.
     */
    private static final Map<String, String> FR = new HashMap<>();
    /**
     * Must hold the same keys as FR, because t never falls back from one map to the other: a key
     * missing here would show as the raw key, for example "rules.delay", while in English mode.
     */
    private static final Map<String, String> EN = new HashMap<>();

    static {
        // ── Header ────────────────────────────────────────────────
        FR.put("header.ip",       "IP du Broker MQTT Local :");
        // Form labels carry their own trailing colon, with a space before it in the French texts,
        // so callers can display them as they are.
        FR.put("header.portMqtt", "Port MQTT :");
        FR.put("header.portWs",   "Port WS :");
        FR.put("header.ssl",      "SSL");
        FR.put("header.historize","Historiser");
        FR.put("header.auth",     "Auth");
        FR.put("header.running",  "●  RUNNING");
        FR.put("header.stopped",  "●  STOPPED");

        EN.put("header.ip",       "Local MQTT Broker IP:");
        EN.put("header.portMqtt", "MQTT Port:");
        EN.put("header.portWs",   "WS Port:");
        EN.put("header.ssl",      "SSL");
        EN.put("header.historize","Log");
        EN.put("header.auth",     "Auth");
        // The running and stopped texts are identical in both languages but still go into each
        // map, since lookups never cross between maps.
        EN.put("header.running",  "●  RUNNING");
        EN.put("header.stopped",  "●  STOPPED");

        // ── SSL Panel ─────────────────────────────────────────────
        FR.put("ssl.port",        "Port SSL :");
        // The truststore label is marked optional while the keystore label is not, which matches
        // err.sslNoKeystore below, the only SSL error text, which asks for a keystore.
        FR.put("ssl.keystore",    "Keystore :");
        FR.put("ssl.pass",        "Pass :");
        FR.put("ssl.truststore",  "Truststore (optionnel) :");

        EN.put("ssl.port",        "SSL Port:");
        EN.put("ssl.keystore",    "Keystore:");
        EN.put("ssl.pass",        "Pass:");
        EN.put("ssl.truststore",  "Truststore (optional):");

        // ── Auth Panel ────────────────────────────────────────────
        FR.put("auth.user",  "Utilisateur :");
        FR.put("auth.pass",  "Mot de passe :");
        EN.put("auth.user",  "Username:");
        EN.put("auth.pass",  "Password:");

        // ── Buttons ───────────────────────────────────────────────
        FR.put("btn.startBroker",  "▶  Démarrer");
        // Each label embeds its own icon glyph and spacing; state pairs such as pause and resume,
        // or autoScrollOn and autoScrollOff, are separate keys, so a caller changes the key by
        // state instead of editing text.
        FR.put("btn.stopBroker",   "■  Arrêter");
        FR.put("btn.pause",        "⏸  Pause");
        FR.put("btn.resume",       "▶  Reprendre");
        FR.put("btn.clear",        "🗑  Effacer");
        FR.put("btn.autoScrollOn", "Auto-scroll ON");
        FR.put("btn.autoScrollOff","Auto-scroll OFF");
        FR.put("btn.scenario",     "📋 Scénarios");
        FR.put("btn.quit",         "✕  Quitter");
        FR.put("btn.export",       "💾  Export CSV");

        // Pause, Export CSV and the auto-scroll pair have the same text as in French; they are
        // repeated for the same reason as the header status texts.
        EN.put("btn.startBroker",  "▶  Start Broker");
        EN.put("btn.stopBroker",   "■  Stop Broker");
        EN.put("btn.pause",        "⏸  Pause");
        EN.put("btn.resume",       "▶  Resume");
        EN.put("btn.clear",        "🗑  Clear");
        EN.put("btn.autoScrollOn", "Auto-scroll ON");
        EN.put("btn.autoScrollOff","Auto-scroll OFF");
        EN.put("btn.scenario",     "📋 Scenarios");
        EN.put("btn.quit",         "✕  Quit");
        EN.put("btn.export",       "💾  Export CSV");

        // ── Filter bar ────────────────────────────────────────────
        FR.put("btn.copyTopic",   "📋 Copier le topic");
        FR.put("btn.copyPayload", "📋 Copier le payload");
        // btn.copied is a separate confirmation text rather than a suffix added to the copy
        // labels.
        FR.put("btn.copied",      "✓ Copié !");

        EN.put("btn.copyTopic",   "📋 Copy topic");
        EN.put("btn.copyPayload", "📋 Copy payload");
        EN.put("btn.copied",      "✓ Copied!");

        FR.put("filter.topic",    "Filtre Topic :");
        FR.put("filter.payload",  "Filtre Payload :");
        FR.put("filter.retained", "Retained");
        // The filter texts repeat the legend texts below, but as distinct keys, so either set can
        // be renamed without touching the other.
        FR.put("filter.qos2",    "QoS 2");
        FR.put("filter.qos2ret", "QoS2+Ret");

        EN.put("filter.topic",    "Topic Filter:");
        EN.put("filter.payload",  "Payload Filter:");
        EN.put("filter.retained", "Retained");
        EN.put("filter.qos2",    "QoS 2");
        EN.put("filter.qos2ret", "QoS2+Ret");

        // ── Legend ────────────────────────────────────────────────
        FR.put("legend.retained","Retained");
        FR.put("legend.qos2",    "QoS 2");
        FR.put("legend.qos2ret", "QoS2+Ret");
        // legend.even is the only legend entry that names a table row rather than a message flag.
        FR.put("legend.even",    "Ligne paire");

        EN.put("legend.retained","Retained");
        EN.put("legend.qos2",    "QoS 2");
        EN.put("legend.qos2ret", "QoS2+Ret");
        EN.put("legend.even",    "Even row");

        // ── Detail panel ──────────────────────────────────────────
        FR.put("detail.title",    "Payload complet");
        FR.put("detail.selected", "Message sélectionné :");
        EN.put("detail.title",    "Full payload");
        EN.put("detail.selected", "Selected message:");

        // ── Topics panel ──────────────────────────────────────────
        FR.put("topics.title",    "Topics Racine");
        EN.put("topics.title",    "Root Topics");

        // ── Stats ─────────────────────────────────────────────────
        FR.put("stats.total",     "Total :");
        // Like the form labels, each counter label ends with a colon and holds no number; the
        // figure has to be added after it.
        FR.put("stats.displayed", "Affichés :");
        FR.put("stats.buffer",    "Buffer :");
        EN.put("stats.total",     "Total:");
        EN.put("stats.displayed", "Displayed:");
        EN.put("stats.buffer",    "Buffer:");

        // ── Dialogs ───────────────────────────────────────────────
        FR.put("err.sslNoKeystore",  "SSL activé : veuillez spécifier un Keystore.");
        FR.put("err.sslTitle",       "Erreur SSL");
        FR.put("err.authNoUser",     "Auth activé : veuillez saisir un nom d'utilisateur.");
        FR.put("err.authTitle",      "Erreur Auth");
        // err.brokerStart ends in a newline and err.export in ": " because they are prefixes with
        // the error detail still to follow, for example "Export error: " followed by the detail.
        FR.put("err.brokerStart",    "Erreur démarrage broker :\n");
        FR.put("err.brokerTitle",    "Erreur");
        FR.put("err.export",         "Erreur export : ");
        // export.success is a suffix that starts with a space and ends with a newline, so a count
        // goes in front: 42 joined with " messages exported.\n" gives "42 messages exported." on
        // its own line.
        FR.put("export.success",     " messages exportés.\n");
        FR.put("export.title",       "Export réussi");

        EN.put("err.sslNoKeystore",  "SSL enabled: please specify a Keystore.");
        EN.put("err.sslTitle",       "SSL Error");
        EN.put("err.authNoUser",     "Auth enabled: please enter a username.");
        EN.put("err.authTitle",      "Auth Error");
        EN.put("err.brokerStart",    "Broker start error:\n");
        EN.put("err.brokerTitle",    "Error");
        EN.put("err.export",         "Export error: ");
        EN.put("export.success",     " messages exported.\n");
        EN.put("export.title",       "Export successful");
        // ── Search filter ─────────────────────────────────────────
        FR.put("filter.search", "Recherche :");
        EN.put("filter.search", "Search:");

        // ── Dashboard ─────────────────────────────────────────────
        FR.put("stats.topicTitle", "Statistiques par topic");
        EN.put("stats.topicTitle", "Stats per topic");

        // ── Publish panel ─────────────────────────────────────────
        FR.put("publish.title",     "Publier un message");
        FR.put("publish.topic",     "Topic :");
        FR.put("publish.payload",   "Payload :");
        // A complete sentence rather than a label, so it has no trailing colon.
        FR.put("publish.notRunning","Le broker doit être démarré pour publier.");
        FR.put("publish.send",      "➤ Publier");
        EN.put("publish.title",     "Publish a message");
        EN.put("publish.topic",     "Topic:");
        EN.put("publish.payload",   "Payload:");
        EN.put("publish.notRunning","The broker must be running to publish.");
        EN.put("publish.send",      "➤ Publish");

        // ── Rules page ────────────────────────────────────────────
        FR.put("rules.pageTitle", "Gestionnaire de scénarios MQTT");
        // The pieces joined with + are constants, so they form one string at compile time; the
        // space at the end of each piece is what keeps the words apart.
        FR.put("rules.pageDesc",
                "Créez des règles pour automatiser les actions MQTT. " +
                        "Quand un message correspond au topic et à la condition, " +
                        "le payload action est publié automatiquement.");
        FR.put("rules.title",     "Scénarios MQTT");
        FR.put("rules.add",       "+ Ajouter");
        FR.put("rules.edit",      "Modifier");
        FR.put("rules.editZone",  "Zone d édition");
        FR.put("rules.new",       "+ Nouveau");
        FR.put("rules.save",      "\uD83D\uDCBE Enregistrer");
        FR.put("rules.newRule",   "Nouvelle règle...");
        FR.put("rules.saved",     "Règle enregistrée");
        FR.put("rules.added",     "Règle ajoutée");
        FR.put("rules.deleted",   "Règle supprimée");
        // rules.when, rules.publish and rules.on are short fragments, with publish and on in
        // lowercase, so they read properly only when placed between other words.
        FR.put("rules.anyMsg",    "(tout message)");
        FR.put("rules.when",      "Quand");
        FR.put("rules.publish",   "publier");
        FR.put("rules.on",        "sur");
        FR.put("rules.close",     "Fermer");
        FR.put("rules.delete",    "Supprimer");
        // The (s) form lets one string follow any count, whether 1 or 12 rules.
        FR.put("rules.count",     "règle(s)");
        FR.put("rules.enabled",   "Activée");
        FR.put("rules.addTitle",  "Ajouter une règle");
        FR.put("rules.editTitle", "Modifier la règle");
        FR.put("rules.confirmDelete", "Supprimer cette règle ?");
        FR.put("rules.triggerTopic", "Topic déclencheur :");
        FR.put("rules.condition",    "Condition :");
        FR.put("rules.actionTopic",  "Topic action :");
        FR.put("rules.actionPayload","Payload action :");
        // Contains <br>, so the text splits onto two lines only where it is rendered as HTML; the
        // braces name variables as plain text, and this class substitutes nothing.
        FR.put("rules.hint",
                "Conditions : * | = val | > n | < n | contient txt | regex:pat<br>" +
                        "Variables : {payload} {topic} {timestamp} {value}");
        // The rules.col entries are column captions and, unlike the form labels just above, have
        // no trailing colon.
        FR.put("rules.col.enabled",       "Actif");
        FR.put("rules.col.trigger",       "Topic déclencheur");
        FR.put("rules.col.condition",     "Condition");
        FR.put("rules.col.actionTopic",   "Topic action");
        FR.put("rules.col.actionPayload", "Payload action");
        FR.put("rules.col.exec",          "Exéc.");

        EN.put("rules.pageTitle", "MQTT Scenario Manager");
        // Same compile-time joining of constants as the French description above.
        EN.put("rules.pageDesc",
                "Create rules to automate MQTT actions. " +
                        "When a message matches the trigger topic and condition, " +
                        "the action payload is published automatically.");
        EN.put("rules.title",     "MQTT Scenarios");
        EN.put("rules.add",       "+ Add");
        EN.put("rules.edit",      "Edit");
        EN.put("rules.editZone",  "Editing zone");
        EN.put("rules.new",       "+ New");
        EN.put("rules.save",      "\uD83D\uDCBE Save");
        EN.put("rules.newRule",   "New rule...");
        EN.put("rules.saved",     "Rule saved");
        EN.put("rules.added",     "Rule added");
        EN.put("rules.deleted",   "Rule deleted");
        EN.put("rules.anyMsg",    "(any message)");
        EN.put("rules.when",      "When");
        EN.put("rules.publish",   "publish");
        EN.put("rules.on",        "on");
        EN.put("rules.close",     "Close");
        EN.put("rules.delete",    "Delete");
        EN.put("rules.count",     "rule(s)");
        EN.put("rules.enabled",   "Enabled");
        EN.put("rules.addTitle",  "Add a rule");
        EN.put("rules.editTitle", "Edit rule");
        EN.put("rules.confirmDelete", "Delete this rule?");
        EN.put("rules.triggerTopic", "Trigger topic:");
        EN.put("rules.condition",    "Condition:");
        EN.put("rules.actionTopic",  "Action topic:");
        EN.put("rules.actionPayload","Action payload:");
        // The condition keyword in this hint is in English here and in French in the French map;
        // the hint is display text only.
        EN.put("rules.hint",
                "Conditions: * | = val | > n | < n | contains txt | regex:pat<br>" +
                        "Variables: {payload} {topic} {timestamp} {value}");
        EN.put("rules.col.enabled",       "Active");
        EN.put("rules.col.trigger",       "Trigger topic");
        EN.put("rules.col.condition",     "Condition");
        EN.put("rules.col.actionTopic",   "Action topic");
        EN.put("rules.col.actionPayload", "Action payload");
        EN.put("rules.col.exec",          "Exec.");

        // ── Rules — delay, cooldown & help ───────────────────────
        FR.put("rules.delay",          "Délai :");
        // Cooldown is the same word in both maps.
        FR.put("rules.cooldown",       "Cooldown :");
        FR.put("rules.help.title",     "Aide - Scénarios MQTT");
        FR.put("rules.help.condTitle", "Conditions disponibles :");
        FR.put("rules.help.condAll",   "Tout message déclenche l action");
        FR.put("rules.help.condEq",    "Le payload est exactement égal à la valeur");
        FR.put("rules.help.condGt",    "Le payload (numérique) est supérieur à n");
        FR.put("rules.help.condLt",    "Le payload (numérique) est inférieur à n");
        FR.put("rules.help.condContains", "Le payload contient le texte");
        FR.put("rules.help.condRegex",    "Le payload correspond à l expression régulière");
        FR.put("rules.help.varTitle",     "Variables utilisables dans le payload action :");
        FR.put("rules.help.varPayload",   "Le payload du message reçu");
        FR.put("rules.help.varTopic",     "Le topic du message reçu");
        FR.put("rules.help.varTimestamp", "L heure actuelle (HH:mm:ss)");
        // {value} is described here only; no number is extracted from any payload in this class.
        FR.put("rules.help.varValue",     "La première valeur numérique trouvée dans le payload");
        FR.put("rules.help.advTitle",    "Options avancées :");
        FR.put("rules.help.advDelay",    "• Délai : attend N secondes avant de publier l action");
        FR.put("rules.help.advCooldown", "• Cooldown : empêche le redéclenchement pendant N secondes");

        EN.put("rules.delay",          "Delay:");
        EN.put("rules.cooldown",       "Cooldown:");
        EN.put("rules.help.title",     "Help - MQTT Scenarios");
        EN.put("rules.help.condTitle", "Available conditions:");
        EN.put("rules.help.condAll",   "Any message triggers the action");
        EN.put("rules.help.condEq",    "Payload is exactly equal to the value");
        EN.put("rules.help.condGt",    "Payload (numeric) is greater than n");
        EN.put("rules.help.condLt",    "Payload (numeric) is less than n");
        EN.put("rules.help.condContains", "Payload contains the text");
        EN.put("rules.help.condRegex",    "Payload matches the regular expression");
        EN.put("rules.help.varTitle",     "Variables for action payload:");
        EN.put("rules.help.varPayload",   "The received message payload");
        EN.put("rules.help.varTopic",     "The received message topic");
        EN.put("rules.help.varTimestamp", "Current time (HH:mm:ss)");
        // Same descriptive role as the French entry; the HH:mm:ss format is stated in text and not
        // applied here.
        EN.put("rules.help.varValue",     "First numeric value found in the payload");
        EN.put("rules.help.advTitle",    "Advanced options:");
        EN.put("rules.help.advDelay",    "• Delay: wait N seconds before publishing the action");
        EN.put("rules.help.advCooldown", "• Cooldown: prevent re-triggering for N seconds");

        // ── Rules advanced ────────────────────────────────────────
        FR.put("rules.afterN",           "Après");
        FR.put("rules.msgs",             "msg");
        FR.put("rules.timeRange",        "Plage :");
        FR.put("rules.help.advTriggerN",
                "• Après N msg : déclenche uniquement après N messages consécutifs qui correspondent");
        // The overnight example has an end earlier than its start; no time comparison is made in
        // this class.
        FR.put("rules.help.advTimeRange",
                "• Plage horaire : la règle n est active qu entre les heures indiquées (format HH:MM). Supporte les plages nocturnes (22:00 → 06:00).");

        EN.put("rules.afterN",           "After");
        EN.put("rules.msgs",             "msg");
        EN.put("rules.timeRange",        "Range:");
        EN.put("rules.help.advTriggerN",
                "• After N msg: triggers only after N consecutive matching messages");
        EN.put("rules.help.advTimeRange",
                "• Time range: the rule is only active between the specified hours (HH:MM format). Supports overnight ranges (22:00 → 06:00).");

        // ── Rules — duplicate & test ──────────────────────────────
        FR.put("rules.duplicate",    "Dupliquer");
        FR.put("rules.duplicated",   "Règle dupliquée");
        // The test texts cover a prompt, a match and a no-match outcome, and a preview line, each
        // under its own key.
        FR.put("rules.test",         "▶ Tester");
        FR.put("rules.helpBtn",      "Aide");
        FR.put("rules.test.title",   "Test de règle");
        FR.put("rules.test.prompt",  "Saisissez un payload de test :");
        FR.put("rules.test.match",   "La condition correspond !");
        FR.put("rules.test.noMatch", "La condition ne correspond pas.");
        FR.put("rules.test.wouldPublish", "Le message suivant serait publié :");

        EN.put("rules.duplicate",    "Duplicate");
        EN.put("rules.duplicated",   "Rule duplicated");
        EN.put("rules.test",         "▶ Test");
        EN.put("rules.helpBtn",      "Help");
        EN.put("rules.test.title",   "Rule test");
        EN.put("rules.test.prompt",  "Enter a test payload:");
        EN.put("rules.test.match",   "Condition matches!");
        EN.put("rules.test.noMatch", "Condition does not match.");
        EN.put("rules.test.wouldPublish", "The following message would be published:");

        // ── Rules — import/export & log ───────────────────────────
        FR.put("rules.import",    "⬇ Importer");
        // rules.imported and rules.exported end in a colon so that a value can follow them.
        FR.put("rules.export",    "⬆ Exporter");
        FR.put("rules.imported",  "Règles importées :");
        FR.put("rules.exported",  "Règles exportées :");
        FR.put("rules.logTitle",  "Log d exécution");
        FR.put("rules.col.last",  "Dernier");
        FR.put("rules.col.state", "État");

        EN.put("rules.import",    "⬇ Import");
        EN.put("rules.export",    "⬆ Export");
        EN.put("rules.imported",  "Rules imported:");
        EN.put("rules.exported",  "Rules exported:");
        EN.put("rules.logTitle",  "Execution log");
        EN.put("rules.col.last",  "Last");
        EN.put("rules.col.state", "State");

        // ── Rules — topic references ──────────────────────────────
        FR.put("rules.topicRefPrompt",   "Sélectionnez le topic à référencer :");
        FR.put("rules.topicRefTitle",    "Référence topic");
        FR.put("rules.help.refTitle",    "Références croisées entre topics :");
        // Escaped double quotes keep the quoted phrase inside the Java literal, and <br> joins the
        // three bullet lines when rendered as HTML; the topic paths shown are only example text.
        FR.put("rules.help.refDesc",
                "• Dans la condition : > {topic:EDRT/tore/1} signifie \"supérieur à la dernière valeur de EDRT/tore/1\"<br>" +
                        "• Dans le payload action : {topic:sensors/temp} insère la dernière valeur connue de ce topic<br>" +
                        "• Le bouton {topic:...} permet de sélectionner un topic dans la liste des topics reçus.");

        EN.put("rules.topicRefPrompt",   "Select the topic to reference:");
        EN.put("rules.topicRefTitle",    "Topic reference");
        EN.put("rules.help.refTitle",    "Cross-topic references:");
        EN.put("rules.help.refDesc",
                "• In condition: > {topic:EDRT/tore/1} means \"greater than the last value of EDRT/tore/1\"<br>" +
                        "• In action payload: {topic:sensors/temp} inserts the last known value of that topic<br>" +
                        "• The {topic:...} button lets you select a topic from the received topics list.");

        // ── Rules — second condition & extra actions ─────────────
        FR.put("rules.cond2label",    "ET si :");
        // cond2label is written in capitals so the AND joining the two conditions stands out.
        FR.put("rules.extraActions",  "Actions suppl. :");
        EN.put("rules.cond2label",    "AND if:");
        EN.put("rules.extraActions",  "Extra actions:");

        // ── Lang toggle ───────────────────────────────────────────
        FR.put("lang.btn", "EN");   // button shows what it will switch TO
        // Worked through t: in FR mode t("lang.btn") yields "EN", and after toggleLang it yields
        // "FR".
        EN.put("lang.btn", "FR");
    }

    /**
     * Only later t calls see the new value. Passing null makes t use EN, since t tests current ==
     * Lang.FR and null fails that test.
     */
    public static void setLang(Lang lang) { current = lang; }
    public static Lang getLang()          { return current; }

    /**
     * A missing key comes back unchanged, so t("foo.bar") gives "foo.bar" and an untranslated key
     * shows on screen instead of throwing. t(null) returns null, because HashMap.getOrDefault
     * returns the default, which here is the key, when a null key has no entry.
     */
    public static String t(String key) {
        Map<String, String> dict = current == Lang.FR ? FR : EN;
        return dict.getOrDefault(key, key);
    }

    /**
     * Any value other than FR, including null, becomes FR, and FR becomes EN.
     */
    public static void toggleLang() {
        current = current == Lang.FR ? Lang.EN : Lang.FR;
    }
}
