// MakeData: writes every game resource (strings, placeholder PNGs, silent sounds, int arrays, unit tables,
// map, level scripts, menu movies, heap.bin) to src/main/resources/r/. Run: java tools/MakeData.java
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Generates every resource file the game loads, each step writing directly into OUT. The steps are
 * run in the order main calls them.
 */
public class MakeData {
    /**
     * Relative to the working directory; main empties it before writing.
     */
    static final Path OUT = Paths.get("src/main/resources/r");

    /** Big-endian writer with one call per field list. */
    static class Bin extends DataOutputStream {
        /**
         * Writes into an in-memory buffer. All numbers are big-endian, and each helper returns
         * this so calls can be chained.
         */
        Bin() { super(new ByteArrayOutputStream()); }
        /**
         * writeByte keeps only the low 8 bits, so -1 is written as 0xFF and values above 255 wrap.
         */
        Bin b(int... v) throws IOException { for (int x : v) writeByte(x); return this; }
        /**
         * Keeps the low 16 bits, so -14 becomes 0xFFF2 and -1 becomes 0xFFFF.
         */
        Bin s(int... v) throws IOException { for (int x : v) writeShort(x); return this; }
        Bin i(int... v) throws IOException { for (int x : v) writeInt(x); return this; }
        Bin raw(byte[] d) throws IOException { write(d); return this; }
        /**
         * out is the ByteArrayOutputStream passed to the superclass constructor, so the cast
         * always holds.
         */
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    /**
     * The file name is the id as eight lower-case hex digits, for example 0x21FF0610 → "21ff0610".
     * An existing file with that name is overwritten.
     */
    static void put(int id, byte[] data) throws IOException { Files.write(OUT.resolve(String.format("%08x", id)), data); }

    /**
     * No count precedes the values, so the file is exactly 4 bytes per value.
     */
    static void ints(int id, int... v) throws IOException { put(id, new Bin().i(v).bytes()); }

    /**
     * Every pixel gets the same ARGB value, and the alpha byte is kept in the PNG.
     */
    static void png(int id, int w, int h, int argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        put(id, o.toByteArray());
    }

    /**
     * WAV header fields are little-endian, so every int and short is byte-reversed before the
     * big-endian writer stores it.
     */
    static void wav(int id) throws IOException { // 0.1 s of silence, PCM 8 kHz 8-bit mono
        int n = 800;
        Bin b = new Bin();
        // 36 + n is the RIFF size: 4 for "WAVE", 24 for the fmt chunk with its header, 8 for the
        // data header, plus n sample bytes.
        b.writeBytes("RIFF"); b.writeInt(Integer.reverseBytes(36 + n)); b.writeBytes("WAVEfmt ");
        // The fmt chunk length is 16, then audio format 1 (PCM), then 1 channel.
        b.writeInt(Integer.reverseBytes(16)); b.writeShort(Short.reverseBytes((short) 1)); b.writeShort(Short.reverseBytes((short) 1));
        // Sample rate 8000 and byte rate 8000 = 8000 samples × 1 channel × 1 byte.
        b.writeInt(Integer.reverseBytes(8000)); b.writeInt(Integer.reverseBytes(8000));
        // Block align 1 byte, 8 bits per sample.
        b.writeShort(Short.reverseBytes((short) 1)); b.writeShort(Short.reverseBytes((short) 8));
        b.writeBytes("data"); b.writeInt(Integer.reverseBytes(n));
        // Unsigned 8-bit PCM centres on 0x80, so every sample sits at the midline.
        for (int k = 0; k < n; k++) b.writeByte(0x80);
        put(id, b.bytes());
    }

    // ---------------------------------------------------------------- strings
    static final Map<Integer, String[]> STR = new LinkedHashMap<>();
    /**
     * Map.put returns the earlier value, so a second t with the same id stops generation.
     */
    static void t(int id, String en, String fr) { if (STR.put(id, new String[]{en, fr}) != null) throw new IllegalStateException("dup " + id); }

    /**
     * Must run before writeStrings, which only reads what this fills in.
     */
    static void strings() {
        // main menu (must all differ)
        t(570360923, "Play", "Jouer");
        t(570361087, "Tutorial", "Tutoriel");
        t(570361147, "Endless", "Sans fin");
        t(570361083, "More games", "Plus de jeux");
        t(570361027, "Options", "Réglages");
        t(570360994, "Help", "Aide");
        t(570361045, "About", "À propos");
        t(570361013, "Exit", "Quitter");
        t(570361118, "Play demo", "Jouer la démo");
        t(570360887, "Statistics", "Statistiques");
        // pause menu
        t(570361066, "Resume", "Reprendre");
        t(570361088, "Restart wave", "Rejouer la vague");
        t(570361040, "Restart level", "Rejouer le niveau");
        t(570360946, "Main menu", "Menu principal");
        // options (570361033 / 570360992 are matched with startsWith)
        t(570361033, "Sound", "Son");
        t(570360992, "Vibration", "Vibreur");
        t(570361048, "on", "oui");
        t(570360969, "off", "non");
        t(570360966, "Reset data", "Effacer les données");
        // prompts and confirms
        t(570361120, "Yes", "Oui");
        t(570361052, "No", "Non");
        t(570360935, "Continue", "Continuer");
        t(570361058, "New game", "Nouvelle partie");
        t(570361020, "Enable sound?", "Activer le son ?");
        t(570360970, "Exit the game?", "Quitter le jeu ?");
        t(570360878, "Erase all progress?", "Effacer toute la progression ?");
        t(570361037, "Start a new game? The saved battle will be lost.", "Nouvelle partie ? La bataille sauvegardée sera perdue.");
        t(570361122, "Restart this wave?", "Rejouer cette vague ?");
        t(570361077, "Quit to the main menu?", "Retourner au menu principal ?");
        t(570360974, "Visit the games site?", "Visiter le site de jeux ?");
        t(570361123, "A saved battle was found.", "Une bataille sauvegardée existe.");
        t(570360920, "Play the tutorial first?", "Jouer d'abord le tutoriel ?");
        t(570361115, "All data erased.", "Toutes les données sont effacées.");
        t(570361017, "New endless map unlocked!", "Nouvelle carte sans fin débloquée !");
        t(570360709, "The enemy marches on the realm. Build towers beside the road and keep them from the core.",
                "L'ennemi marche sur le royaume. Bâtissez des tours le long de la route pour protéger le cœur.");
        // %0s is filled in by the game; the '|' splits the title from the body.
        t(570360993, "More games|Visit %0s for more games.", "Plus de jeux|Visitez %0s pour plus de jeux.");
        // soft keys
        t(570360972, "Select", "Choisir");
        t(570360902, "Back", "Retour");
        t(570361151, "OK", "Valider");
        // splash screen 16 labels
        t(570360929, "Gold buys towers", "L'or achète les tours");
        t(570361104, "Guard the core", "Protégez le cœur");
        t(570360892, "Survive every wave", "Survivez à chaque vague");
        // loading and orientation
        t(570361124, "Loading", "Chargement");
        t(570361095, "Preparing the battle...", "Préparation de la bataille...");
        t(570361067, "Please rotate your device", "Veuillez tourner l'appareil");
        // about: %0s title, %1s version, %2s..%4s lines, %5s build tag (cheats)
        t(570361148, "%0s\nVersion %1s\n%2s, %3s\n%4s %5s", "%0s\nVersion %1s\n%2s, %3s\n%4s %5s");
        t(570361029, "LOTR Tower Defence", "LOTR Défense de tours");
        t(570360963, "Placeholder art", "Art provisoire");
        t(570360910, "MIDP 2.0", "MIDP 2.0");
        t(570360868, "Data: tools/MakeData", "Données : tools/MakeData");
        t(570360906, "Cheats are enabled", "Triches activées");
        // help body (joined with newlines)
        t(570361090, "Move the cursor with the arrow keys.", "Déplacez le curseur avec les flèches.");
        t(570360898, "Press Fire on a free slot to build.", "Appuyez sur Feu sur un emplacement libre pour bâtir.");
        t(570361038, "Towers and heroes cost gold.", "Les tours et les héros coûtent de l'or.");
        t(570360987, "Blocks cost wood and lengthen the road.", "Les blocs coûtent du bois et allongent la route.");
        t(570361144, "Select a tower to upgrade, sell or inspect it.", "Choisissez une tour pour l'améliorer, la vendre ou la voir.");
        t(570360869, "Heroes have skills that need time to recharge.", "Les héros ont des pouvoirs qui se rechargent.");
        t(570360965, "Start the next wave when you are ready.", "Lancez la vague suivante quand vous êtes prêt.");
        t(570361141, "Each enemy reaching the core costs health.", "Chaque ennemi qui atteint le cœur coûte de la vie.");
        t(570360862, "Clear every wave to win the map.", "Repoussez toutes les vagues pour gagner la carte.");
        // map names (campaign 1..12) and map descriptions
        int[] names = {570360897, 570360928, 570360943, 570360960, 570360980, 570361000, 570361051, 570361063, 570361089, 570361010, 570361031, 570361119};
        int[] descs = {570360885, 570360871, 570360961, 570361065, 570361146, 570360912, 570361107, 570361019, 570361002, 570361030, 570360991, 570360951};
        // Writes 24 entries, a name and a description per map. For example, k = 0 gives "Map 1"
        // and "Carte 1".
        for (int k = 0; k < 12; k++) {
            t(names[k], "Map " + (k + 1), "Carte " + (k + 1));
            t(descs[k], "Map " + (k + 1) + ": hold the road against three waves.", "Carte " + (k + 1) + " : tenez la route contre trois vagues.");
        }
        t(570361072, "Best: ", "Record : ");
        // unit list of state 120 (nine entries)
        int[] list = {570360957, 570360939, 570361009, 570360870, 570360981, 570361084, 570360857, 570360872, 570360884};
        for (int k = 0; k < list.length; k++) t(list[k], "Unit list entry " + (k + 1), "Unité de la liste " + (k + 1));
        // build categories and tower menu
        t(570361097, "Towers", "Tours");
        t(570361099, "Heroes", "Héros");
        t(570361149, "Upgrade", "Améliorer");
        t(570361053, "Info", "Infos");
        t(570361093, "Sell", "Vendre");
        // battle messages
        t(570360855, "Sell this tower?", "Vendre cette tour ?");
        t(570360971, "Not enough gold!", "Pas assez d'or !");
        t(570361007, "Not enough wood!", "Pas assez de bois !");
        t(570361133, "You cannot build here.", "Impossible de bâtir ici.");
        t(570361131, "That would block the road.", "Cela bloquerait la route.");
        t(570361113, "Remove this block?", "Retirer ce bloc ?");
        t(570361154, "Message of state 118", "Message de l'état 118");
        t(570361108, "Message of state 119", "Message de l'état 119");
        t(570360873, "Wave cleared! Your reward has been paid.", "Vague repoussée ! Votre récompense est versée.");
        t(570360894, "Wave complete", "Vague terminée");
        t(570360851, "Here they come!", "Les voilà !");
        t(570361142, "New enemy", "Nouvel ennemi");
        t(570360931, "The battle is over. Here is your score.", "La bataille est finie. Voici votre score.");
        t(570360864, "Endless results", "Résultats sans fin");
        t(570361003, "Map complete!", "Carte terminée !");
        t(570360989, "New record!", "Nouveau record !");
        t(570361001, "The core has fallen", "Le cœur est tombé");
        t(570360881, "Defeat! Try again?", "Défaite ! Réessayer ?");
        t(570360876, "Defeat screen line 3", "Ligne 3 de l'écran de défaite");
        t(570360707, "Defeat screen line 4", "Ligne 4 de l'écran de défaite");
        // enemy names (types 10..22; 570360950 and 570360955 are also speakers 6 and 7)
        t(570360903, "Orc", "Orque");
        t(570361130, "Goblin", "Gobelin");
        t(570360891, "Warg rider", "Chevaucheur de warg");
        t(570360979, "Uruk", "Uruk");
        t(570360976, "Crow flock", "Nuée de corbeaux");
        t(570361091, "Troll", "Troll");
        t(570360950, "Dark rider", "Cavalier noir");
        t(570360850, "Winged beast", "Bête ailée");
        t(570360955, "Fire demon", "Démon de feu");
        // armour classes
        t(570360936, "No armour", "Sans armure");
        t(570361136, "Light armour", "Armure légère");
        t(570360948, "Heavy armour", "Armure lourde");
        t(570360874, "Flying", "Volant");
        t(570360996, "Boss", "Chef");
        // unit labels: towers 0-4, heroes 5-9 (also speakers 0-4), blocks 30-33
        t(570361127, "Archer tower", "Tour d'archers");
        t(570361156, "Catapult", "Catapulte");
        t(570361016, "Mage tower", "Tour de mage");
        t(570361032, "Ballista", "Baliste");
        t(570361055, "Watchtower", "Tour de guet");
        t(570361056, "Wizard", "Magicien");
        t(570361075, "Ranger", "Rôdeur");
        t(570361092, "Elf archer", "Archère elfe");
        t(570361110, "Dwarf", "Nain");
        t(570361135, "Knight", "Chevalier");
        t(570361158, "Stone block", "Bloc de pierre");
        t(570361080, "Spike trap", "Piège à pointes");
        t(570360867, "Big wall", "Grand mur");
        t(570361114, "Barricade", "Barricade");
        // unit descriptions
        t(570360964, "Fast arrows, medium range.", "Flèches rapides, portée moyenne.");
        t(570361034, "Slow, heavy stones.", "Pierres lentes et lourdes.");
        t(570361145, "Magic bolts, hurt light armour.", "Éclairs magiques contre l'armure légère.");
        t(570361085, "Long range bolts, hurt heavy armour.", "Carreaux à longue portée contre l'armure lourde.");
        t(570361023, "Cheap and very fast.", "Bon marché et très rapide.");
        t(570361021, "Skill: meteor shower.", "Pouvoir : pluie de météores.");
        t(570360999, "Skill: volley of arrows.", "Pouvoir : volée de flèches.");
        t(570360861, "Skill: piercing shot.", "Pouvoir : tir perçant.");
        t(570360988, "Skill: ground slam.", "Pouvoir : coup de marteau.");
        t(570360938, "Skill: freezing blast.", "Pouvoir : souffle glacé.");
        t(570361049, "Blocks one road tile.", "Bloque une case de route.");
        t(570361059, "Hurts enemies walking over it.", "Blesse les ennemis qui passent.");
        t(570360927, "Blocks a 2x2 area of road.", "Bloque une zone de route de 2x2.");
        t(570360937, "Stops enemies for a moment.", "Arrête les ennemis un instant.");
        // extra speakers 5 and 8
        t(570361039, "Captain", "Capitaine");
        t(570361153, "Messenger", "Messager");
        // demo defaults (%0s plays left, %1s seconds left, %2s game limit; '|' = new line)
        t(570361071, "Buy the game", "Acheter le jeu");
        t(570361082, "Demo version|Trial limits:", "Version de démo|Limites de l'essai :");
        t(570360952, "Time left: %1s s", "Temps restant : %1s s");
        t(570360877, "Plays left: %0s", "Parties restantes : %0s");
        t(570360934, "Maps in the demo: %2s", "Cartes de la démo : %2s");
        t(570361140, "You have used all demo plays.", "Vous avez utilisé toutes les parties de démo.");
        t(570360990, "Demo time is over. Buy the game?", "Le temps de démo est écoulé. Acheter le jeu ?");
        t(570361139, "Buy the full game?", "Acheter le jeu complet ?");
        t(570360913, "Opening the shop page...", "Ouverture de la boutique...");
        t(570361137, "Not available in the demo.", "Indisponible dans la démo.");
        t(570361125, "Press any key", "Appuyez sur une touche");
        // misc
        t(570360959, "Player", "Joueur");
        t(570361105, "Unused battle text A", "Texte de bataille inutilisé A");
        t(570361134, "Unused battle text B", "Texte de bataille inutilisé B");
        // loading tips (array 0x251F040E) and script dialog lines (array 0x251F0409)
        String[][] tips = {
            {"Tip: towers near road bends fire longer.", "Astuce : les tours près des virages tirent plus longtemps."},
            {"Tip: upgrade a tower instead of building a new one.", "Astuce : améliorez une tour au lieu d'en bâtir une autre."},
            {"Tip: blocks make the road longer.", "Astuce : les blocs allongent la route."},
            {"Tip: selling refunds part of the cost.", "Astuce : la vente rembourse une partie du prix."},
            {"Tip: heroes recharge their skills over time.", "Astuce : les héros rechargent leurs pouvoirs."},
            {"Tip: the core can take fifteen hits.", "Astuce : le cœur supporte quinze coups."},
            {"Tip: fast-forward when your defence holds.", "Astuce : accélérez quand votre défense tient."}};
        // The ids run from TIP0 to TIP0 + 6, matching the seven ids main writes into the tips
        // array.
        for (int k = 0; k < tips.length; k++) t(TIP0 + k, tips[k][0], tips[k][1]);
        String[][] lines = {
            {"Welcome, commander. Enemies come down the road from the top.", "Bienvenue, commandant. Les ennemis descendent la route par le haut."},
            {"Move the cursor to a grey slot and press Fire to build a tower.", "Placez le curseur sur une case grise et appuyez sur Feu pour bâtir une tour."},
            {"Well done! The road is safe.", "Bravo ! La route est sûre."}};
        // Three lines, LINE0 to LINE0 + 2, in the order the tutorial script shows them.
        for (int k = 0; k < lines.length; k++) t(LINE0 + k, lines[k][0], lines[k][1]);
    }
    /**
     * These compile-time constants can be used in strings() above their declaration. The bases are
     * 16 apart, so the tips may grow to 16 before they collide with the dialog lines.
     */
    static final int TIP0 = 0x21FF0610, LINE0 = 0x21FF0620;

    /**
     * Writes one file per language, 0x01000000 for English and 0x01000001 for French. Each entry
     * is one "hex id=text" line, for example "21ff0610=Tip: ...". Only newlines are escaped, as
     * backslash-n, so an entry never spans two lines.
     */
    static void writeStrings() throws IOException {
        for (int lang = 0; lang < 2; lang++) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Integer, String[]> e : STR.entrySet())
                sb.append(String.format("%08x", e.getKey())).append('=').append(e.getValue()[lang].replace("\n", "\\n")).append('\n');
            put(0x01000000 + lang, sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Written by name rather than through put, so its file name is not a hex id.
        Files.write(OUT.resolve("locales.txt"), "en=English\nfr=Français\n".getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- images and sounds
    static final int UI = 0xFF3050A0, DARK = 0xFF202840, GOLD = 0xFFD0A040, RED = 0xFFC03030, GREEN = 0xFF40A040, GREY = 0xFF808080;

    /**
     * Each row of p is {id, width, height, colour} and becomes one solid PNG.
     */
    static void images() throws IOException {
        int[][] p = { // {id, w, h, colour}
            // state 3: dialog frame, icons, loading bar, list arrows
            {0x02000479, 8, 4, GOLD}, {0x020004AC, 4, 8, GOLD}, {0x02000482, 4, 4, GOLD}, {0x0200045D, 4, 4, GOLD}, {0x02000473, 8, 8, DARK},
            {0x020004D1, 16, 16, UI}, {0x020004A6, 16, 16, GREEN}, {0x02000415, 16, 16, GOLD}, {0x02000411, 16, 16, GREY},
            {0x0200050A, 120, 10, GREY}, {0x020004D2, 116, 6, GREEN}, {0x02000537, 32, 16, GOLD}, {0x020004E4, 4, 10, GOLD},
            {0x02000498, 12, 8, GOLD}, {0x0200041B, 12, 8, GOLD}, {0x02000465, 16, 16, GOLD}, {0x020004C4, 8, 8, GOLD},
            // state 5: splash pictures (51D wider than 129), result icons
            {0x0200051D, 160, 60, UI}, {0x020004E5, 120, 60, GREEN}, {0x02000521, 120, 60, RED}, {0x020004C2, 120, 60, GOLD},
            {0x020004CC, 12, 12, RED}, {0x020004BA, 12, 12, GOLD}, {0x0200049A, 12, 12, UI}, {0x02000506, 12, 12, GREY},
            // state 22: top-bar tile (height 24, not 12), cap, map marker; 0x22 map background and title overlay
            {0x02000508, 12, 24, DARK}, {0x02000422, 24, 24, GOLD}, {0x020004A5, 12, 12, RED},
            {0x220704B3, 200, 80, DARK}, {0x22FF0487, 160, 40, GOLD},
            // battle: effect strips (frame counts 7, 9, 6, 6, 4, 4, 4, 4), buttons, HUD icons
            {0x02000492, 70, 10, GOLD}, {0x0200050D, 72, 8, RED}, {0x0200041A, 60, 10, GOLD}, {0x020004F1, 60, 10, UI},
            {0x020004EC, 32, 8, RED}, {0x020004B7, 32, 8, UI}, {0x020004B4, 64, 16, RED}, {0x02000488, 32, 8, RED},
            {0x020004AE, 24, 24, GREEN}, {0x0200048F, 24, 24, GREY}, {0x0200046C, 24, 24, GOLD}, {0x020004F2, 24, 24, UI},
            {0x02000497, 20, 20, 0x80FFFFFF}, {0x02000529, 20, 20, UI}, {0x02000444, 20, 20, GREEN}, {0x0200046D, 20, 20, GOLD},
            {0x02000416, 20, 20, GREY}, {0x02000440, 20, 20, 0xFF80C0FF}, {0x02000418, 60, 8, RED}, {0x02000543, 12, 12, GOLD},
            {0x02000452, 12, 12, 0xFF806030}, {0x02000453, 90, 10, 0x80FFFFFF}, {0x02000515, 27, 27, 0x40FFFFFF},
            // heroes 5..9: dialog icons, skill icons
            {0x02000449, 16, 16, UI}, {0x020004D7, 16, 16, GREEN}, {0x020004A3, 16, 16, GOLD}, {0x0200045C, 16, 16, GREY}, {0x020004CB, 16, 16, 0xFF80C0FF},
            {0x020004D4, 20, 20, UI}, {0x02000528, 20, 20, GREEN}, {0x02000433, 20, 20, GOLD}, {0x020004F4, 20, 20, GREY}, {0x020004D6, 20, 20, 0xFF80C0FF},
            // script portraits 0..8
            {0x020004F9, 32, 32, UI}, {0x02000430, 32, 32, GREEN}, {0x02000436, 32, 32, GOLD}, {0x02000445, 32, 32, GREY}, {0x020004E1, 32, 32, 0xFF80C0FF},
            {0x0200043F, 32, 32, RED}, {0x0200043D, 32, 32, DARK}, {0x02000518, 32, 32, 0xFF806030}, {0x020004DA, 32, 32, 0xFFA040A0},
            // font images (the Font class draws with the system font), the 3 sprites of Commands and the soft-key bar
            {0x0200047E, 8, 8, GREY}, {0x020004E8, 8, 8, GREY},
            {0x02000601, 24, 24, GOLD}, {0x02000602, 24, 24, GREY}, {0x02000603, 24, 24, UI}, {0x02000604, 90, 20, DARK},
            // title screens (array 0x251F03F9) and map tiles (array 0x251F0402: grass, road, tower slot)
            {TITLE0, 200, 100, UI}, {TITLE0 + 1, 200, 100, GOLD},
            {TILE0, 27, 27, 0xFF306030}, {TILE0 + 1, 27, 27, 0xFFA08050}, {TILE0 + 2, 27, 27, GREY}};
        for (int[] q : p) png(q[0], q[1], q[2], q[3]);
        // Writes one image per animation group, ids HEAPIMG to HEAPIMG + 47. Each takes its size
        // and colour from look, the same values heap() records for part g.
        for (int g = 0; g < GROUPS; g++) png(HEAPIMG + g, look(g)[0], look(g)[1], look(g)[4]);
        // A silent clip is written for every sound id.
        for (int id : SOUNDS) wav(id);
    }
    /**
     * The three bases keep image ranges apart; heap images end at HEAPIMG + 47 = 0x0200072F.
     */
    static final int TITLE0 = 0x02000610, TILE0 = 0x02000620, HEAPIMG = 0x02000700;
    /**
     * Each id becomes a silent WAV and is also listed in array 0x251F03FA.
     */
    static final int[] SOUNDS = {0x0B00044B, 0x0B000438, 0x0B000545, 0x0B0004DE, 0x0B00050E, 0x0B0004B0};

    // ---------------------------------------------------------------- MapData tables
    static void unitTables() throws IOException {
        // towers 0..4 (0x030004C0): per type 5 levels of cost (build, then upgrades), damage, range (tenths of a tile), interval ms, damage type
        int[][][] tw = {
            {{30, 20, 30, 40, 50}, {60, 80, 100, 130, 160}, {30, 32, 34, 36, 38}, {800, 750, 700, 650, 600}, {0}},    // archer
            {{40, 30, 40, 50, 60}, {150, 190, 230, 280, 330}, {35, 36, 37, 38, 40}, {1800, 1700, 1600, 1500, 1400}, {0}}, // catapult
            {{45, 30, 40, 50, 60}, {90, 120, 150, 180, 220}, {30, 32, 34, 36, 38}, {1000, 950, 900, 850, 800}, {1}},   // mage
            {{50, 35, 45, 55, 65}, {160, 200, 240, 290, 340}, {40, 42, 44, 46, 48}, {1500, 1450, 1400, 1350, 1300}, {2}}, // ballista
            {{25, 20, 25, 30, 35}, {35, 45, 55, 65, 80}, {25, 26, 27, 28, 30}, {500, 480, 460, 440, 420}, {0}}};       // watchtower
        // After two leading ints, each tower record is its type index followed by its rows written
        // with no length. That is 1 + 4 × 5 + 1 = 22 ints, so the file is 8 + 5 × 88 = 448 bytes.
        Bin b = new Bin().i(5, 5);
        // Row lengths are implied by the layout: the damage-type row is a single int, and every
        // other row holds five.
        for (int k = 0; k < 5; k++) { b.i(k); for (int[] row : tw[k]) b.i(row); }
        put(0x030004C0, b.bytes());
        // heroes 5..9 (0x03000462): cost, power A (hit damage), range, power B, parameter C, attack interval ms, skill cooldown ms, damage type
        int[][][] he = {
            {{50, 40, 50, 60, 70}, {70, 90, 110, 130, 150}, {30, 31, 32, 33, 34}, {150, 200, 250, 300, 350}, {3, 3, 4, 4, 5}, {1000, 950, 900, 850, 800}, {15000, 14000, 13000, 12000, 11000}, {0}},
            {{50, 40, 50, 60, 70}, {60, 80, 100, 120, 140}, {35, 36, 37, 38, 39}, {120, 150, 180, 210, 240}, {2000, 2200, 2400, 2600, 2800}, {900, 850, 800, 750, 700}, {15000, 14000, 13000, 12000, 11000}, {0}},
            {{55, 40, 50, 60, 70}, {70, 90, 110, 130, 150}, {40, 41, 42, 43, 44}, {200, 250, 300, 350, 400}, {2000, 2200, 2400, 2600, 2800}, {1000, 950, 900, 850, 800}, {15000, 14000, 13000, 12000, 11000}, {1}},
            {{55, 40, 50, 60, 70}, {90, 110, 130, 150, 170}, {20, 21, 22, 23, 24}, {150, 200, 250, 300, 350}, {2000, 2200, 2400, 2600, 2800}, {1200, 1150, 1100, 1050, 1000}, {15000, 14000, 13000, 12000, 11000}, {2}},
            {{60, 40, 50, 60, 70}, {60, 75, 90, 105, 120}, {30, 31, 32, 33, 34}, {50, 55, 60, 65, 70}, {3000, 3200, 3400, 3600, 3800}, {1000, 950, 900, 850, 800}, {20000, 19000, 18000, 17000, 16000}, {0}}};
        // Hero records are 1 + 7 × 5 + 1 = 37 ints each, written under the type indices 5 to 9.
        b = new Bin().i(5, 5);
        for (int k = 0; k < 5; k++) { b.i(k + 5); for (int[] row : he[k]) b.i(row); }
        put(0x03000462, b.bytes());
    }

    // ---------------------------------------------------------------- map (12 x 16 tiles of 27 px)
    static final String[] MAP = { // . grass  # road (flag 1)  o tower slot (flag 2)
        "..##........",
        ".o##o.......",
        "..##...o....",
        ".o########..",
        "..########o.",
        "...o..o.##..",
        "........##o.",
        ".....o..##..",
        "..########..",
        ".o########o.",
        "..##..o.....",
        ".o##........",
        "..##########",
        "..##########",
        "...o..o..o..",
        "............"};

    /**
     * w = 12 and h = 16, so each per-tile layer holds 192 entries in row-major order.
     */
    static byte[] map() throws IOException {
        int w = MAP[0].length(), h = MAP.length;
        Bin b = new Bin().b(0, 6);                       // no extra heap groups; 6 layers
        // A layer type byte 0, then width and height as shorts.
        b.b(0).s(w, h);                                  // layer 0: base tiles
        // One short per tile: 1 for road, 2 for a tower slot, 0 for grass.
        for (String r : MAP) for (char c : r.toCharArray()) b.s(c == '#' ? 1 : c == 'o' ? 2 : 0);
        // -1 is written as 0xFFFF for every tile.
        b.b(0); for (int k = 0; k < w * h; k++) b.s(-1); // layer 1: empty overlay
        b.b(1).s(0);                                     // layer 2: no static sprites
        b.b(1).s(0);                                     // layer 3: no animated sprites
        b.b(1).s(2);                                     // layer 4: spawn above road column 2, goal right of row 12
        // Spawn at x = 2 × 27 + 13 = 67 (the centre of road column 2) and y = -14 (above the top
        // row), with trailing byte 0.
        b.s(2 * 27 + 13, -14, 0).b(0);
        // Goal at x = 12 × 27 + 13 = 337 (just past the last column) and y = 337 (the centre of
        // row 12), with trailing byte 1.
        b.s(w * 27 + 13, 12 * 27 + 13, 0).b(1);
        b.b(0);                                          // layer 5: flags, then cursor start tile
        for (String r : MAP) for (char c : r.toCharArray()) b.b(c == '#' ? 1 : c == 'o' ? 2 : 0);
        // Cursor start (1, 1) is a tower slot, so a first Fire on a fresh map opens the build menu
        // there.
        b.b(1, 1);
        // Runs before the bytes are returned, so a map that fails the check stops main before it
        // is written.
        checkFrontier(w, h);
        return b.bytes();
    }

    /** Breadth-first frontiers over all tiles (the widest search the game does) must stay within 64 cells. */
    static void checkFrontier(int w, int h) {
        // Tile kinds are ignored: every tile is a start, and searching from every tile takes 192 ×
        // 192 steps for this map.
        for (int s = 0; s < w * h; s++) {
            // -1 marks a tile not reached yet; d holds each tile's distance from s.
            int[] d = new int[w * h]; Arrays.fill(d, -1); d[s] = 0;
            List<Integer> f = List.of(s);
            while (!f.isEmpty()) {
                // Checked before expanding, so every distance level is measured. On a 12-wide map
                // a level holds at most two tiles per column, which is 24.
                if (f.size() > 64) throw new IllegalStateException("frontier " + f.size());
                List<Integer> n = new ArrayList<>();
                for (int c : f) for (int[] o : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    // The cell index is decoded as x = c % w and y = c / w. For example, c = 13
                    // with w = 12 gives (1, 1).
                    int x = c % w + o[0], y = c / w + o[1];
                    if (x >= 0 && y >= 0 && x < w && y < h && d[y * w + x] < 0) { d[y * w + x] = d[c] + 1; n.add(y * w + x); }
                }
                f = n;
            }
        }
    }

    // ---------------------------------------------------------------- level scripts
    /** One script: id, repeat flag, next ids, steps (each step = one ScriptEvent record). */
    static void script(Bin b, int id, boolean repeat, int[] next, int[]... steps) throws IOException {
        // Layout: short id, repeat byte, next-id count byte, next ids as shorts, step count byte,
        // then each step as a length byte and its bytes. Steps and their values must fit in a byte
        // each.
        b.s(id).b(repeat ? 1 : 0, next.length).s(next).b(steps.length);
        for (int[] st : steps) { b.b(st.length); b.b(st); }
    }
    /**
     * Nine bytes, with gold, wood and wave count at indices 4 to 6. Gold above 255 would wrap when
     * written.
     */
    static int[] header(int gold, int wood, int waves) { return new int[]{4, 0, 0, 0, gold, wood, waves, 20, 5}; }
    static int[] wave(int label) { return new int[]{2, label}; }
    /**
     * For example, 20 gives a 2 s spacing between spawns.
     */
    static int[] start(int interval) { return new int[]{5, interval}; }            // spawn interval in 1/10 s
    /** Enemy row: lane, type, count, hp (x10), core damage, speed (x2700 = ~2.6 px/s), appended after the previous row. */
    static int[] row(int lane, int type, int count, int hp, int dmg, int speed) { return new int[]{3, lane, 1, type, count, hp >> 8, hp & 255, dmg, speed, 5}; }
    static final int[] GO = {12}, CLEARED = {7}, WIN = {8};
    /**
     * The value 10 equals the count of the ten ids 0 to 9 that follow it.
     */
    static final int[] BUILD_ALL = {1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    /**
     * The leading 2 matches the two scripts written. Script 0 sets 100 gold, 60 wood and 3 waves,
     * and script 1 holds the waves. Wave 1 has six enemies of type 10, and wave 2 is the first to
     * bring type 11.
     */
    static byte[] campaign() throws IOException {
        Bin b = new Bin().b(2);
        script(b, 0, false, new int[0], header(100, 60, 3), BUILD_ALL);
        script(b, 1, false, new int[0],
            wave(1), start(20), row(0, 10, 6, 20, 1, 10), GO, CLEARED,
            wave(2), start(18), row(0, 10, 6, 30, 1, 10), row(0, 11, 3, 20, 1, 14), GO, CLEARED,
            wave(3), start(15), row(0, 10, 6, 30, 1, 10), row(0, 12, 4, 50, 2, 8), GO, CLEARED,
            WIN);
        return b.bytes();
    }

    /**
     * Script 1 has no WIN step and its repeat flag is set.
     */
    static byte[] endless() throws IOException { // script 1 repeats with rising speed and density
        Bin b = new Bin().b(2);
        script(b, 0, false, new int[0], header(100, 60, 3), BUILD_ALL, new int[]{13, 0, 5, 1, 5, 5, 5, 5});
        script(b, 1, true, new int[0],
            wave(1), start(20), row(0, 10, 8, 30, 1, 10), GO, CLEARED,
            wave(2), start(18), row(0, 11, 8, 40, 1, 14), GO, CLEARED,
            wave(3), start(15), row(0, 12, 6, 80, 2, 8), row(0, 14, 2, 30, 1, 10), GO, CLEARED);
        return b.bytes();
    }

    static byte[] tutorial() throws IOException { // one wave framed by dialog lines 0..2 (speaker 0, portrait 0)
        Bin b = new Bin().b(2);
        script(b, 0, false, new int[0], header(100, 60, 1), new int[]{1, 2, 0, 5});
        script(b, 1, false, new int[0],
            new int[]{11, 0}, new int[]{10, 0, 0, 0}, new int[]{10, 0, 1, 1},
            wave(1), start(25), row(0, 10, 4, 20, 1, 10), GO, CLEARED,
            new int[]{10, 0, 2, 1}, WIN);
        return b.bytes();
    }

    // ---------------------------------------------------------------- movies (ActionTracks, 240x320 design units scaled to the screen)
    static byte[] movie(int[]... rects) throws IOException {
        // The header is 10 bytes: the 240 × 320 design size, an int 1000 and the rectangle count.
        // Each rectangle then takes 11 bytes: three fixed bytes and x, y, w, h as shorts.
        Bin b = new Bin().s(240, 320).i(1000).s(rects.length);
        for (int[] r : rects) b.b(6, 255, 0xF0).s(r);
        return b.bytes();
    }

    static void movies() throws IOException {
        put(0x030003F6, movie(new int[]{20, 50, 200, 235}, new int[]{0, 290, 80, 30}, new int[]{160, 290, 80, 30}));
        int[][] build = new int[5][];
        // Five rows 36 px apart from y = 80; the last spans 224 to 256.
        for (int k = 0; k < 5; k++) build[k] = new int[]{20, 80 + k * 36, 200, 32};
        put(0x030003F7, movie(build));
        int[][] hud = new int[16][];
        // Entries 0 to 14 are zero-sized, so only entry 15 has an area; its right edge 204 + 32 =
        // 236 stays inside the 240 width.
        for (int k = 0; k < 15; k++) hud[k] = new int[]{0, 0, 0, 0};
        hud[15] = new int[]{204, 40, 32, 32};               // info button
        put(0x030003F8, movie(hud));
    }

    // ---------------------------------------------------------------- heap.bin (the animation bank that Heap reads)
    static final int GROUPS = 48, SEQS = 14, BOX = 2672;
    // box part ids (not drawn): kind 2 hit/centre, 3 clip, 4 health-bar anchor, 5 hero bar, 16 map button, 2 core-health anchor
    static final int[][] BOXES = {{2, 12, 12}, {3, 20, 20}, {4, 20, 3}, {5, 20, 3}, {16, 30, 30}, {2, 60, 8}};

    /** Image of group g: {w, h, x, y, colour} (x, y = top-left relative to the animator's origin). */
    static int[] look(int g) {
        // Tests run in order, so groups 28 to 33, 35 and 39 to 43 reach the default. Group 36 is
        // matched before the g >= 44 test.
        if (g <= 4) return new int[]{24, 24, -12, -12, 0xFF2060C0};        // towers
        if (g <= 9) return new int[]{20, 20, -10, -10, 0xFF20A0A0};        // heroes
        if (g <= 23) return new int[]{16, 16, -8, -8, 0xFFC02020};         // enemies
        if (g <= 27) return new int[]{8, 8, -4, -4, 0xC0FFFF00};           // tile-cursor markers
        if (g == 36) return new int[]{80, 28, -40, -28, 0xFF404040};       // core HUD at the bottom centre
        if (g == 34) return new int[]{20, 4, -10, 6, 0xFFE0E0E0};          // HUD ornament below the wave counter
        if (g == 37 || g == 38) return new int[]{200, 70, -100, 0, 0xFF305030}; // map-select pictures
        if (g >= 44) return new int[]{22, 22, -11, -11, 0xFF707070};      // blocks
        return new int[]{20, 20, -10, -10, 0xFFE0E0E0};                     // effects, panels, arrows
    }

    /**
     * Groups 0 to 9 get 5 cells, group 31 gets 2, group 44 gets 3, and every other group gets 1.
     */
    static int cells(int g) { return g <= 9 ? 5 : g == 31 ? 2 : g == 44 ? 3 : 1; }

    /**
     * Packs x into the high 16 bits and y into the low 16. The mask stops a negative y from
     * filling the x half. For example, pos(-12, -12) = 0xFFF4FFF4.
     */
    static int pos(int x, int y) { return (x << 16) | (y & 0xFFFF); }

    /**
     * Per group: a cell count and that many 0xFF bytes, then 14 frame definitions, then 14
     * sequences.
     */
    static byte[] heap() throws IOException {
        Bin b = new Bin().s(GROUPS);
        for (int g = 0; g < GROUPS; g++) {
            b.b(cells(g)); for (int c = 0; c < cells(g); c++) b.b(-1);
            int[] lk = look(g);
            b.s(SEQS);                                    // frame definition f belongs to sequence f
            for (int f = 0; f < SEQS; f++) {
                List<int[]> parts = new ArrayList<>();
                // The image part is drawn at look's top-left offset; for most groups that centres
                // it on the origin.
                parts.add(new int[]{g, pos(lk[2], lk[3])});
                // The core HUD carries the last box row, kind 2 and 60 × 8, above its centre.
                if (g == 36) parts.add(new int[]{BOX + 5, pos(-30, -20)});
                else if (g == 37 && f == 12) for (int k = 0; k < 12; k++) parts.add(new int[]{BOX + 4, pos(-98 + (k % 6) * 33, 4 + (k / 6) * 34)});
                else if (g == 38 && f == 4) for (int k = 0; k < 4; k++) parts.add(new int[]{BOX + 4, pos(-90 + k * 48, 20)});
                else if (g <= 23 || g >= 44) {
                    // The 12 × 12 and 20 × 20 boxes are centred on the origin; the two bars sit
                    // above it at y = -16 and y = -20.
                    parts.add(new int[]{BOX, pos(-6, -6)}); parts.add(new int[]{BOX + 1, pos(-10, -10)});
                    parts.add(new int[]{BOX + 2, pos(-10, -16)}); parts.add(new int[]{BOX + 3, pos(-10, -20)});
                }
                // The part count is one byte; the largest here is 13 (group 37, frame 12).
                b.b(parts.size());
                // 6 bytes per part: a short id and an int position.
                for (int[] p : parts) { b.s(p[0]); b.i(p[1]); }
            }
            b.s(SEQS);
            // Each sequence is a one-entry list naming frame s, with the int 300.
            for (int s = 0; s < SEQS; s++) b.s(1).s(s).i(300);
        }
        b.s(0);                                           // no part remap tables
        // 2672 + 6 = 2678 part records follow.
        b.s(BOX + BOXES.length);
        for (int p = 0; p < BOX; p++) {                   // sprite parts: part g = image of group g; the rest is unused padding
            int g = p < GROUPS ? p : 0;
            // Byte 0, width, height, byte 0, then the image id from the HEAPIMG range.
            b.b(0).s(look(g)[0], look(g)[1]).b(0).i(HEAPIMG + g);
        }
        // Box parts use the kind as their first byte and -1 as the image id.
        for (int[] x : BOXES) b.b(x[0]).s(x[1], x[2]).b(0).i(-1);
        return b.bytes();
    }

    // ---------------------------------------------------------------- main
    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        // Removes files left by earlier runs so stale ids cannot remain. Files.delete fails on a
        // non-empty subdirectory.
        try (DirectoryStream<Path> old = Files.newDirectoryStream(OUT)) { for (Path f : old) Files.delete(f); }
        // strings() must fill STR before writeStrings() writes it out.
        strings();
        writeStrings();
        images();
        unitTables();
        // The map and the three script files take consecutive ids.
        final int MAPID = 0x03000700, CAMPAIGN = 0x03000701, ENDLESS = 0x03000702, TUTORIAL = 0x03000703;
        put(MAPID, map());
        put(CAMPAIGN, campaign());
        put(ENDLESS, endless());
        put(TUTORIAL, tutorial());
        movies();
        Files.write(OUT.resolve("heap.bin"), heap());
        // All 13 map entries point at the one map, and all 12 campaign and 4 endless entries at
        // one script each.
        int[] maps = new int[13], camp = new int[12], endl = new int[4], tips = new int[7];
        Arrays.fill(maps, MAPID); Arrays.fill(camp, CAMPAIGN); Arrays.fill(endl, ENDLESS);
        // These are the same ids strings() gave the seven tips.
        for (int k = 0; k < 7; k++) tips[k] = TIP0 + k;
        ints(0x251F03F9, TITLE0, TITLE0 + 1);                 // title screens (state 17)
        ints(0x251F03FA, SOUNDS);                             // sound table (scripts only read its length)
        ints(0x251F03FC, 0x030004C0, 0x03000462);             // preloaded in initGame
        ints(0x251F03FD, 0x030003F6, 0x030003F7, 0x030003F8); // preloaded by the loader thread (with 0x251F03F9: 5 steps)
        ints(0x251F03FF, camp);                               // campaign scripts
        ints(0x251F0400, endl);                               // endless scripts
        ints(0x251F040C, TUTORIAL);                           // tutorial script
        ints(0x251F0402, TILE0, TILE0 + 1, TILE0 + 2);        // tile images
        ints(0x251F0403, maps);                               // maps: [0] tutorial, [1..12] campaign
        ints(0x251F0409, LINE0, LINE0 + 1, LINE0 + 2);        // script dialog lines
        ints(0x251F040E, tips);                               // loading tips
        // Counts the files in OUT after writing, including locales.txt and heap.bin.
        try (DirectoryStream<Path> d = Files.newDirectoryStream(OUT)) { int n = 0; for (Path f : d) n++; System.out.println(n + " files in " + OUT); }
    }
}
