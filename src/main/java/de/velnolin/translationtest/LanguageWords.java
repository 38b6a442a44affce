/*
 * Holds a fixed table of sample vocabulary for seventeen locales, with no logic of its own; the
 * table is read only through its package-private static field.
 */
package de.velnolin.translationtest;

final class LanguageWords {
    /**
     * Each row has exactly two entries. Index 0 is a locale tag. Index 1 is one string of common
     * words in that language, separated by single spaces, so splitting it on spaces gives the word
     * list. Some pairs, such as "terima kasih", appear as two separate words.
     */
    static final String[][] DATA = {
        {"en-US","hello everyone this the and you your thank thanks with what good morning please"},
        {"de-DE","hallo zusammen ich du wir euch nicht und ist danke heute wie geht schön sehr"},
        {"fr-FR","bonjour merci beaucoup avec vous cette belle journée comment aujourd hui est tout"},
        {"es-ES","hola gracias muchas buenos días con usted este una cómo hoy amigos maravilloso"},
        {"it-IT","ciao grazie buongiorno questo questa sono oggi molto come tutti"},
        {"pt-PT","olá obrigado obrigada muito hoje você uma isso como todos"},
        {"nl-NL","goedemorgen bedankt dank dit deze niet vandaag mijn jullie mooi"},
        {"ru-RU","здравствуйте спасибо пожалуйста сегодня очень хороший прекрасный как это всем"},
        {"uk-UA","вітаю дякую будь ласка сьогодні дуже гарний прекрасний як це всім"},
        {"hi-IN","नमस्ते धन्यवाद कैसे हैं है यह बहुत अच्छा आपका"},
        {"mr-IN","नमस्कार धन्यवाद कसे आहेत आहे माझा खूप छान तुम्ही"},
        {"ar-SA","مرحبا شكرا هذا هذه اليوم جميعا بكم لكم جميل الحديث"},
        {"fa-IR","سلام ممنون این امروز بسیار خوب شما برای هست"},
        {"vi-VN","xin chào cảm ơn hôm nay rất bạn tôi"},
        {"id-ID","halo terima kasih ini saya hari sangat baik anda"},
        {"ms-MY","helo terima kasih ini saya sangat baik awak"},
        {"fil-PH","kumusta salamat ito aking ngayon magandang kayo"}
    };
}
