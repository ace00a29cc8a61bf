// Stand-in data for the stand-in news server (NewsServer): a few columns, articles, galleries,
// videos, blog posts, push topics, exchange rates and ad zones, all made up for the stand-in.
package server;

final class NewsData {

    private NewsData() {
    }

    /** Id, WebId, Name (the side menu's columns). */
    static final String[][] COLUMNS = {
        {"1", "itthon", "Itthon"},
        {"2", "vilag", "Világ"},
        {"3", "gazdasag", "Gazdaság"},
        {"4", "tudomany", "Tudomány"},
        {"5", "kultura", "Kultúra"},
        {"6", "sport", "Sport"},
    };

    /** The galleries' column; not in the side menu. */
    static final String[] GALLERY_COLUMN = {"7", "nagyitas", "Nagyítás"};

    /**
     * Id, column WebId, days before today, caption, lead, labels (comma separated), author.
     * Within a day the earlier rows are the newer ones.
     */
    static final String[][] ARTICLES = {
        {"101", "itthon", "0", "Felújítják a belvárosi villamosvonalat",
            "Nyár végéig pótlóbuszok járnak a körúton, a munkák éjszaka is folytatódnak.", "közlekedés,villamos", "Kovács Anna"},
        {"102", "gazdasag", "0", "Erősödött a forint",
            "A hazai fizetőeszköz az euróval és a dollárral szemben is erősödött a délelőtti kereskedésben.", "forint,árfolyam", "Szabó Péter"},
        {"103", "vilag", "0", "Új kikötő épül a tengerparton",
            "A beruházás a környékbeli halászfalvak életét is megváltoztathatja.", "kikötő", "Tóth Eszter"},
        {"104", "tudomany", "0", "Ritka üstökös látható a hajnali égen",
            "Kedden és szerdán hajnalban szabad szemmel is megfigyelhető lesz a keleti horizont közelében.", "csillagászat,üstökös", "Nagy Gábor"},
        {"105", "sport", "0", "Döntőbe jutott a női vízilabda-válogatott",
            "A csapat az utolsó negyedben fordított, és két góllal nyert.", "vízilabda", "Horváth Dóra"},
        {"106", "kultura", "0", "Száz éve született a város festője",
            "Emlékkiállítás nyílik a múzeumban a művész korai, eddig nem látott munkáiból.", "kiállítás,festészet", "Kiss Júlia"},
        {"107", "itthon", "1", "Megnyílt az új könyvtár a lakótelepen",
            "A felújított épületben olvasóterem, gyerekrészleg és közösségi tér is helyet kapott.", "könyvtár", "Kovács Anna"},
        {"108", "gazdasag", "1", "Olcsóbbak lettek a pékáruk",
            "A liszt árának csökkenése a boltok polcain is érezhető.", "árak", "Szabó Péter"},
        {"109", "vilag", "1", "Rekordmeleget mértek a szigeten",
            "A meteorológusok szerint a hét második felében enyhül a hőség.", "időjárás", "Tóth Eszter"},
        {"110", "sport", "1", "Hazai pályán nyert a kosárlabdacsapat",
            "A szurkolók telt ház előtt ünnepelhették a sorozatban harmadik győzelmet.", "kosárlabda", "Horváth Dóra"},
        {"111", "tudomany", "1", "Robotot próbálnak ki a kórházban",
            "A gép a gyógyszereket viszi az osztályokra, éjjel is.", "robot,egészség", "Nagy Gábor"},
        {"112", "kultura", "2", "Ingyenes koncerteket tartanak a parkban",
            "Minden szombat este más zenekar lép fel a szabadtéri színpadon.", "koncert", "Kiss Júlia"},
        {"113", "itthon", "2", "Kerékpárút köti össze a két falut",
            "A hat kilométeres szakaszon pihenőket és ivókutakat is kialakítottak.", "kerékpár,közlekedés", "Kovács Anna"},
        {"114", "tudomany", "2", "Kétezer éves érmét talált egy diák",
            "A lelet a helyi múzeumba került, ahol hamarosan ki is állítják.", "régészet", "Nagy Gábor"},
        {"115", "vilag", "2", "Választást tartottak a hegyi köztársaságban",
            "A részvétel magasabb volt, mint négy évvel ezelőtt.", "választás", "Tóth Eszter"},
    };

    /** Id, WebId, days before today, caption, lead, then picture descriptions. */
    static final String[][] GALLERIES = {
        {"201", "osz-a-hegyekben", "0", "Ősz a hegyekben", "Színes erdők és ködös völgyek a hétvégi túráról.",
            "Reggeli köd a völgyben", "Vörös és sárga lombok", "Kilátás a csúcsról", "Pihenő a patak partján"},
        {"202", "regi-mestersegek-vasara", "1", "Régi mesterségek vására", "Fazekasok, kovácsok és kosárfonók a főtéren.",
            "A fazekas korongja", "Kovácsműhely", "Kosárfonás"},
    };

    /** The help gallery the first start shows (WebId, caption, lead, then picture descriptions). */
    static final String[] HELP_GALLERY = {"alkalmazasok_bemutatasa", "Az alkalmazás bemutatása",
        "Néhány kép arról, hol mit talál.", "Lapozzon jobbra a következő képhez", "A menüben a rovatokat találja",
        "A Friss fülön napról napra böngészhet"};

    /** Title, length in seconds, days before today. */
    static final String[][] VIDEOS = {
        {"Így készül az új villamos", "134", "0"},
        {"Ősz a hegyekben, madártávlatból", "95", "1"},
        {"Interjú a vízilabda-válogatott kapitányával", "312", "2"},
    };

    /** Blog WebId (also its slug), blog name, then per post: slug, title, lead, days before today. */
    static final String[][] BLOGS = {
        {"kertnaplo", "Kertnapló",
            "paradicsom-palanta", "Mikor ültessük ki a palántákat?", "A fagyosszentek után már nincs mitől tartani.", "0",
            "komposzt", "Komposzt a kert sarkában", "Kevés munkával sok tápanyag.", "2"},
        {"utazo", "Úton",
            "vonattal-a-tengerhez", "Vonattal a tengerhez", "Két nap, három átszállás, egy felejthetetlen út.", "1",
            "hegyi-szallasok", "Hegyi szállások olcsón", "Hol aludjunk, ha nem akarunk sokat költeni?", "3"},
    };

    /** Key, group id (1: general, 2: columns), name. */
    static final String[][] PUSH_TOPICS = {
        {"rendkivuli", "1", "Rendkívüli hírek"},
        {"fontoshirek", "1", "Fontos hírek"},
        {"hvg360friss", "1", "Prémium friss"},
        {"itthon", "2", "Itthon"},
        {"vilag", "2", "Világ"},
        {"gazdasag", "2", "Gazdaság"},
        {"sport", "2", "Sport"},
    };

    /** Name, value, change, type. */
    static final String[][] RATES = {
        {"EUR", "394.12", "-0.35", "1"},
        {"USD", "362.80", "0.12", "1"},
        {"CHF", "402.45", "0", "1"},
        {"Tőzsdeindex", "71250.5", "1.2", "2"},
    };

    /** Ad zone id, width, height, creative colour (RGB). */
    static final Object[][] ZONES = {
        {"zona-szponzor", 320, 40, 0x2E7D32},
        {"zona-fejlec", 320, 50, 0x1565C0},
        {"zona-cikk", 300, 250, 0x6A1B9A},
        {"zona-jobb", 300, 250, 0xEF6C00},
        {"zona-befektetes", 320, 40, 0x00838F},
        {"zona-rovat", 300, 250, 0xAD1457},
    };

    /**
     * Where each screen's adverts go: screen ("cover", "article" or "column"), zone, type,
     * position, text.
     */
    static final String[][] PLACEMENTS = {
        {"cover", "zona-szponzor", "TabBarSponsor", "-1", "A címlapot támogatja: Minta Kft."},
        {"cover", "zona-fejlec", "Banner", "6", ""},
        {"cover", "zona-cikk", "Banner", "1", ""},
        {"cover", "zona-jobb", "Banner", "3", ""},
        {"cover", "zona-befektetes", "InvestmentSponsor", "-1", "Az árfolyamokat támogatja: Minta Bank"},
        {"article", "zona-szponzor", "TabBarSponsor", "-1", "A cikket támogatja: Minta Kft."},
        {"column", "zona-rovat", "Banner", "1", ""},
        {"column", "zona-jobb", "Banner", "3", ""},
    };
}
