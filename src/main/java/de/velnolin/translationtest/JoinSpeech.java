/*
 * Picks a short spoken phrase for a language tag: either a greeting or a phrase announcing that
 * someone joined the live stream, chosen by a boolean flag. Matching uses the tag's primary subtag
 * against a fixed table, and anything not in the table gets the English phrases. Nothing is shared
 * between calls.
 */
package de.velnolin.translationtest;

/**
 * Simple TTS content. If not given, the default boilerplate (Welcome / joined LIVE) is used.
 */
final class JoinSpeech {

  /**
   * Returns the greeting when isWelcome is true and the joined phrase otherwise. The lang argument
   * must be non-null, since split is called on it directly. An empty string splits to a single
   * empty element, matches no case and gets English. A tag made only of hyphens, such as "-",
   * splits to an empty array, so index 0 throws ArrayIndexOutOfBoundsException.
   */
  static String text(final String lang, boolean isWelcome) {
    // Only the primary language subtag is used, e.g. "pt" for "pt-BR"
    switch (lang.split("-")[0]) {
      // Every case returns in both branches of its conditional, so no break is needed and control
      // never falls into the next case. Several rows share identical text, for example "id" and
      // "ms" for the greeting, and "fa" and "ur" for the greeting.
      case "ar": return isWelcome ? "مرحباً" : "انضم إلى البث المباشر";
      case "zh": return isWelcome ? "欢迎" : "加入了直播";
      case "ko": return isWelcome ? "환영합니다" : "라이브에 참여했습니다";
      case "ja": return isWelcome ? "ようこそ" : "ライブに参加しました";
      case "fr": return isWelcome ? "Bienvenue" : "a rejoint le direct";
      case "de": return isWelcome ? "Willkommen" : "ist dem LIVE beigetreten";
      case "es": return isWelcome ? "Bienvenido" : "se ha unido al directo";
      case "it": return isWelcome ? "Benvenuto" : "si è unito alla diretta";
      case "pt": return isWelcome ? "Bem-vindo" : "entrou na transmissão ao vivo";
      case "ru": return isWelcome ? "Добро пожаловать" : "присоединился к прямому эфиру";
      case "bg": return isWelcome ? "Добре дошли" : "се присъедини към предаването на живо";
      case "hr": return isWelcome ? "Dobro došli" : "se pridružio prijenosu uživo";
      case "cs": return isWelcome ? "Vítejte" : "se připojil k živému vysílání";
      case "da": return isWelcome ? "Velkommen" : "er kommet ind i livestreamen";
      case "nl": return isWelcome ? "Welkom" : "is bij de livestream gekomen";
      case "et": return isWelcome ? "Tere tulemast" : "liitus otseülekandega";
      case "fi": return isWelcome ? "Tervetuloa" : "liittyi suoraan lähetykseen";
      case "el": return isWelcome ? "Καλώς ήρθες" : "συνδέθηκε στη ζωντανή μετάδοση";
      case "hu": return isWelcome ? "Üdvözöljük" : "csatlakozott az élő adáshoz";
      case "id": return isWelcome ? "Selamat datang" : "bergabung dengan siaran langsung";
      case "lv": return isWelcome ? "Laipni lūdzam" : "pievienojās tiešraidei";
      case "lt": return isWelcome ? "Sveiki atvykę" : "prisijungė prie tiesioginės transliacijos";
      case "ms": return isWelcome ? "Selamat datang" : "menyertai siaran langsung";
      case "nb": return isWelcome ? "Velkommen" : "har blitt med i direktesendingen";
      case "pl": return isWelcome ? "Witaj" : "dołączył do transmisji na żywo";
      case "ro": return isWelcome ? "Bun venit" : "s-a alăturat transmisiunii live";
      case "sk": return isWelcome ? "Vitajte" : "sa pripojil k živému vysielaniu";
      case "sl": return isWelcome ? "Dobrodošli" : "se je pridružil prenosu v živo";
      case "sr": return isWelcome ? "Добро дошли" : "се придружио преносу уживо";
      case "sv": return isWelcome ? "Välkommen" : "har anslutit till livesändningen";
      case "tr": return isWelcome ? "Hoş geldiniz" : "canlı yayına katıldı";
      case "uk": return isWelcome ? "Ласкаво просимо" : "приєднався до прямого ефіру";
      case "vi": return isWelcome ? "Chào mừng" : "đã tham gia buổi phát trực tiếp";
      case "bn": return isWelcome ? "স্বাগতম" : "লাইভে যোগ দিয়েছেন";
      case "gu": return isWelcome ? "સ્વાગત છે" : "લાઇવમાં જોડાયા";
      case "hi": return isWelcome ? "स्वागत है" : "लाइव में शामिल हुए";
      case "is": return isWelcome ? "Velkomin" : "hefur komið í beinu útsendinguna";
      case "km": return isWelcome ? "សូមស្វាគមន៍" : "បានចូលរួមការផ្សាយផ្ទាល់";
      case "kn": return isWelcome ? "ಸ್ವಾಗತ" : "ನೇರ ಪ್ರಸಾರಕ್ಕೆ ಸೇರಿದರು";
      case "lo": return isWelcome ? "ຍິນດີຕ້ອນຮັບ" : "ໄດ້ເຂົ້າຮ່ວມການຖ່າຍທອດສົດ";
      case "my": return isWelcome ? "ကြိုဆိုပါတယ်" : "တိုက်ရိုက်ထုတ်လွှင့်မှုသို့ ပါဝင်လာသည်";
      case "ne": return isWelcome ? "स्वागत छ" : "प्रत्यक्ष प्रसारणमा सहभागी हुनुभयो";
      case "fa": return isWelcome ? "خوش آمدید" : "به پخش زنده پیوست";
      case "mr": return isWelcome ? "स्वागत आहे" : "थेट प्रसारणात सामील झाले";
      case "si": return isWelcome ? "සාදරයෙන් පිළිගනිමු" : "සජීවී විකාශයට එක් විය";
      case "ta": return isWelcome ? "வரவேற்கிறோம்" : "நேரலையில் சேர்ந்துள்ளார்";
      case "te": return isWelcome ? "స్వాగతం" : "ప్రత్యక్ష ప్రసారంలో చేరారు";
      case "ur": return isWelcome ? "خوش آمدید" : "لائیو نشریات میں شامل ہوئے";
      case "ml": return isWelcome ? "സ്വാഗതം" : "തത്സമയ സംപ്രേഷണത്തിൽ ചേർന്നു";
      case "th": return isWelcome ? "ยินดีต้อนรับ" : "เข้าร่วมไลฟ์แล้ว";
      case "he": return isWelcome ? "ברוכים הבאים" : "הצטרף לשידור החי";
      case "pa": return isWelcome ? "ਜੀ ਆਇਆਂ ਨੂੰ" : "ਲਾਈਵ ਵਿੱਚ ਸ਼ਾਮਲ ਹੋਏ";
      // The whole subtag is compared, so only an exact "fil" reaches this row; a two-letter code
      // for a related language finds no case here and gets English.
      case "fil": return isWelcome ? "Maligayang pagdating" : "sumali sa live";
    }
    // Reached for "en", for any code missing from the table, and for codes in the wrong letter
    // case, because the switch has no default branch.
    return isWelcome ? "Welcome" : "joined the LIVE";
  }
}
