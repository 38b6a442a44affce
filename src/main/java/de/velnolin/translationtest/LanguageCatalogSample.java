/*
 * Maps a locale tag to a fixed sample sentence. When there is no exact match it uses any row with
 * the same language, and otherwise the first row. The table is read in order, so row position
 * decides both the default and which row wins when several rows share a language.
 */
package de.velnolin.translationtest;

import java.util.Locale;

/** One sample sentence per supported locale tag. */
final class LanguageCatalogSample {
    /**
     * Each row is {tag, sentence}. Row 0 is the final fallback, and for a bare language the first
     * row with that language prefix is the one returned.
     */
    static final String[][] DATA = {
        {"en-US", "Hello! This is my English voice."},
        {"de-DE", "Hallo! So klingt meine deutsche Stimme."},
        {"fr-FR", "Bonjour, voici ma voix française."},
        {"es-ES", "Hola, esta es mi voz en español."},
        {"it-IT", "Ciao, questa è la mia voce italiana."},
        {"pt-PT", "Olá, esta é a minha voz portuguesa."},
        {"nl-NL", "Hallo, dit is mijn Nederlandse stem."},
        {"da-DK", "Hej, dette er min danske stemme."},
        {"sv-SE", "Hej, det här är min svenska röst."},
        {"nb-NO", "Hei, dette er min norske stemme."},
        {"fi-FI", "Hei, tämä on suomalainen ääneni."},
        {"is-IS", "Halló, þetta er íslenska röddin mín."},
        {"pl-PL", "Cześć, to jest mój polski głos."},
        {"cs-CZ", "Ahoj, toto je můj český hlas."},
        {"sk-SK", "Ahoj, toto je môj slovenský hlas."},
        {"hu-HU", "Szia, ez az én magyar hangom."},
        {"ro-RO", "Bună, aceasta este vocea mea română."},
        {"hr-HR", "Bok, ovo je moj hrvatski glas."},
        {"sl-SI", "Živjo, to je moj slovenski glas."},
        {"et-EE", "Tere, see on minu eestikeelne hääl."},
        {"lv-LV", "Sveiki, šī ir mana latviešu balss."},
        {"lt-LT", "Sveiki, tai mano lietuviškas balsas."},
        {"bg-BG", "Здравейте, това е моят български глас."},
        {"sr-RS", "Здраво, ово је мој српски глас."},
        {"ru-RU", "Здравствуйте, это мой русский голос."},
        {"uk-UA", "Вітаю, це мій український голос."},
        {"el-GR", "Γεια σας, αυτή είναι η ελληνική φωνή μου."},
        {"tr-TR", "Merhaba, bu benim Türkçe sesim."},
        {"ar-SA", "مرحبا، هذا صوتي باللغة العربية."},
        {"he-IL", "שלום, זה הקול שלי בעברית."},
        {"fa-IR", "سلام، این صدای فارسی من است."},
        {"ur-PK", "سلام، یہ میری اردو آواز ہے۔"},
        {"hi-IN", "नमस्ते, यह मेरी हिंदी आवाज है।"},
        {"mr-IN", "नमस्कार, हा माझा मराठी आवाज आहे."},
        {"ne-NP", "नमस्ते, यो मेरो नेपाली आवाज हो।"},
        {"bn-BD", "নমস্কার, এটি আমার বাংলা কণ্ঠ।"},
        {"ta-IN", "வணக்கம், இது எனது தமிழ் குரல்."},
        {"te-IN", "\u0c28\u0c2e\u0c38\u0c4d\u0c15\u0c3e\u0c30\u0c02, \u0c07\u0c26\u0c3f \u0c28\u0c3e \u0c24\u0c46\u0c32\u0c41\u0c17\u0c41 \u0c38\u0c4d\u0c35\u0c30\u0c02."},
        {"gu-IN", "નમસ્તે, આ મારો ગુજરાતી અવાજ છે."},
        {"pa-IN", "\u0a38\u0a24 \u0a38\u0a4d\u0a30\u0a40 \u0a05\u0a15\u0a3e\u0a32, \u0a07\u0a39 \u0a2e\u0a47\u0a30\u0a40 \u0a2a\u0a70\u0a1c\u0a3e\u0a2c\u0a40 \u0a06\u0a35\u0a3e\u0a1c\u0a3c \u0a39\u0a48\u0964"},
        {"kn-IN", "ನಮಸ್ಕಾರ, ಇದು ನನ್ನ ಕನ್ನಡ ಧ್ವನಿ."},
        {"ml-IN", "നമസ്കാരം, ഇത് എന്റെ മലയാള ശബ്ദമാണ്."},
        {"si-LK", "ආයුබෝවන්, මේ මගේ සිංහල හඬයි."},
        {"th-TH", "สวัสดี นี่คือเสียงภาษาไทยของฉัน"},
        {"vi-VN", "Xin chào, đây là giọng tiếng Việt của tôi."},
        {"id-ID", "Halo, ini suara bahasa Indonesia saya."},
        {"ms-MY", "Helo, ini suara bahasa Melayu saya."},
        {"fil-PH", "Kumusta, ito ang aking boses sa Filipino."},
        {"zh-CN", "你好，这是我的中文声音。"},
        {"ja-JP", "こんにちは、これは日本語の声です。"},
        {"ko-KR", "안녕하세요, 이것은 한국어 음성입니다."},
        {"my-MM", "\u1019\u1004\u103a\u1039\u1002\u101c\u102c\u1015\u102b\u104a \u1012\u102b\u1000 \u1000\u103b\u103d\u1014\u103a\u102f\u1015\u103a\u104f \u1019\u103c\u1014\u103a\u1019\u102c\u1021\u101e\u1036\u1015\u102b\u104b"},
        {"km-KH", "សួស្តី នេះជាសំឡេងខ្មែររបស់ខ្ញុំ។"},
        {"lo-LA", "ສະບາຍດີ ນີ້ແມ່ນສຽງພາສາລາວຂອງຂ້ອຍ."}
    };

    /**
     * Never returns null, because every path ends in some row's sentence.
     */
    static String sample(String localeTag) {
        // Null is treated as the first row's tag, and underscores are turned into hyphens so
        // "de_DE" matches "de-DE".
        String tag = localeTag == null ? "en-US" : localeTag.replace('_', '-');
        for (String[] row : DATA) {
            // The exact match ignores case, so "DE-de" also hits the German row.
            if (row[0].equalsIgnoreCase(tag)) return row[1];
        }
        // Without an exact match only the language prefix counts: "de-AT" yields "de" and returns
        // the "de-DE" sentence. An empty tag yields an empty prefix that no row has.
        String language = tag.toLowerCase(Locale.ROOT).split("-")[0];
        for (String[] row : DATA) {
            // Row prefixes are compared as written, which works because every tag in the table
            // starts with a lowercase language code.
            if (row[0].split("-")[0].equals(language)) return row[1];
        }
        // Reached for unknown languages such as "xx-YY" and for the empty string.
        return DATA[0][1];
    }
}
