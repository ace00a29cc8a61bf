// Stand-in data for the stand-in news server (NewsServer): a few columns, articles, galleries,
// videos, blog posts, push topics, exchange rates, ad zones, and the premium section's articles,
// authors, interests and weekly issues, all made up for the stand-in.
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

    /**
     * Title, length in seconds, days before today, and for a video on a player site its address
     * there (a viewer gets it); a path is served by this server: the JW Player video's file, a WAV
     * of the video's length (its path keeps the player's host name, by which the app knows it).
     */
    static final String[][] VIDEOS = {
        {"Így készül az új villamos", "134", "0"},
        {"Ősz a hegyekben, madártávlatból", "95", "1"},
        {"Interjú a vízilabda-válogatott kapitányával", "312", "2"},
        {"Hajnali üstökös a Mátra fölött", "48", "2", "/cdn.jwplayer.com/videos/ustokos-matra.wav"},
        {"Koncert a parkban", "204", "3", "https://www.youtube.com/watch?v=koncert-a-parkban"},
        {"Kerékpárral a falvak között", "176", "4", "https://vimeo.com/4711"},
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

    /** Ad zone id, width, height, creative colour (RGB), and for a PR zone the Id of the article it sponsors. */
    static final Object[][] ZONES = {
        {"zona-szponzor", 320, 40, 0x2E7D32},
        {"zona-fejlec", 320, 50, 0x1565C0},
        {"zona-cikk", 300, 250, 0x6A1B9A},
        {"zona-jobb", 300, 250, 0xEF6C00},
        {"zona-befektetes", 320, 40, 0x00838F},
        {"zona-rovat", 300, 250, 0xAD1457},
        {"zona-teljes", 320, 480, 0x37474F}, // issue 10: full screen, placed by tests (NewsServer.addPlacement)
        {"zona-pr", 300, 250, 0x558B2F, "112"},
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
        {"cover", "zona-pr", "Banner", "2", ""},
        {"column", "zona-pr", "Banner", "7", ""},
    };

    /** The premium section's column (Id, WebId, Name); its WebId is the app's premium column. */
    static final String[] PREMIUM_COLUMN = {"8", "360", "360"};

    /**
     * Premium articles: id, interest, days before today, caption, lead, tags (comma separated),
     * author, reading minutes, index into WEEKLY of the issue it is in ("" for none).
     */
    static final String[][] PREMIUM = {
        {"301", "Gazdaság", "0", "Hová tűnt a kisbefektetők pénze?",
            "Három év alatt megduplázódtak az állampapírokban tartott megtakarítások, a részvénypiac kiürült.", "befektetés,állampapír", "Fekete Márton", "7", ""},
        {"302", "Radar 360", "0", "Radar: a hét legfontosabb döntései",
            "Röviden arról, ami a héten a parlamentben és a kormányülésen történt.", "radar,politika", "Molnár Réka", "4", ""},
        {"303", "Közélet", "1", "Kinek épül az új stadion?",
            "Helyszíni riport egy vidéki városból, ahol a sportberuházás mindent felülír.", "sport,beruházás", "Kovács Anna", "9", "0"},
        {"304", "Tudomány", "1", "Mit tud a kvantumszámítógép, és mit nem?",
            "Egy fizikus magyarázza el, miért nem kell még félteni a jelszavainkat.", "kvantum,informatika", "Nagy Gábor", "8", "0"},
        {"305", "Kultúra", "2", "Az utolsó vidéki mozik",
            "Kisvárosi mozigépészek a digitális átállás után.", "film,mozi", "Kiss Júlia", "6", "0"},
        {"306", "Radar 360", "3", "Radar: adók, árak, bérek",
            "A hét gazdasági számai egy oldalon.", "radar,árak", "Molnár Réka", "3", ""},
        {"307", "Gazdaság", "9", "Drága lesz a tél?",
            "Mit jelentenek az új energiaárak egy átlagos háztartásnak.", "energia,árak", "Szabó Péter", "6", "1"},
        {"308", "Közélet", "10", "Üres tantermek, hiányzó tanárok",
            "Egy tankerület számai, egy igazgató naplója.", "oktatás", "Fekete Márton", "10", "1"},
        {"309", "Tudomány", "16", "A városi fák titkos élete",
            "Kutatók mérik, mennyit hűt egy utcányi platán.", "klíma,város", "Tóth Eszter", "5", "2"},
        {"310", "Kultúra", "400", "Egy elfeledett regény nyomában",
            "Hogyan került elő egy háború előtti kézirat egy padlásról.", "irodalom", "Kiss Júlia", "7", "3"},
    };

    /** Weekly issues, newest first: days before today, subtitle. Year and number follow the date. */
    static final String[][] WEEKLY = {
        {"2", "Kinek épül, kinek fizet?"},
        {"9", "A tél ára"},
        {"16", "Hűs utcák"},
        {"401", "Padlásról a polcra"},
    };

    /** Author id, name: the general and the premium articles' authors. */
    static final String[][] AUTHORS = {
        {"1", "Kovács Anna"}, {"2", "Szabó Péter"}, {"3", "Tóth Eszter"}, {"4", "Nagy Gábor"},
        {"5", "Horváth Dóra"}, {"6", "Kiss Júlia"}, {"7", "Fekete Márton"}, {"8", "Molnár Réka"},
    };

    /** Premium interests: name, "1" when a user may follow it. */
    static final String[][] INTERESTS = {
        {"Radar 360", "0"}, {"Gazdaság", "1"}, {"Közélet", "1"}, {"Tudomány", "1"}, {"Kultúra", "1"},
    };

    /**
     * Premium advert positions: screen ("cover", "articles" or "weekly"), zone, position (the
     * position keys the premium screens place their adverts at).
     */
    static final String[][] PREMIUM_PLACEMENTS = {
        {"cover", "zona-fejlec", "2714c65e-296f-4c6b-b1cf-d4ae20855cde"},
        {"cover", "zona-cikk", "b0557720-4ef1-476f-8ba5-0a72d3cfd7dc"},
        {"cover", "zona-jobb", "5a20457c-2edf-438c-b5f6-80d9aa59f713"},
        {"cover", "zona-rovat", "aff4433f-8bc0-4ebc-9a9a-9a714b03ad7a"},
        {"articles", "zona-fejlec", "4644d2b7-bea4-4a9d-806e-5be610393dfa"},
        {"articles", "zona-cikk", "3fd7718a-4d78-4327-b91e-b0b99eb4ed94"},
        {"articles", "zona-jobb", "968333f7-5bfa-4639-b25b-b7097313bbc5"},
        {"weekly", "zona-fejlec", "8232ad95-6cc8-4fa7-8974-12a61c854e7e"},
        {"weekly", "zona-cikk", "19b74ff6-4b12-42a8-a55b-3a46a1c4e619"},
        {"weekly", "zona-jobb", "4a848c42-5e7e-47ad-9c01-8a51561421a8"},
    };
}
