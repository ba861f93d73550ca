/*
 * Holds the reader's mutable settings and its interface strings as static fields. ML's settings
 * form reads and writes the colour and flag fields, and ML.Text pulls numbered pieces out of
 * texts.
 */
package T;

final class I {
 /**
  * The colour fields are shown in settings as six hex digits with the top byte masked off, and are
  * stored back from hex input.
  */
 public static int backColor = 0x1FFFFCA;
 public static int textColor = 0x1000000;
 public static int highlightColor = 0x1002AF8;
 public static int linkColor = 0x1000101;
 public static int unlockCode = 0;
 public static short firstLetter = 0x410;
 public static short lastLetter = 0x44F;
 public static byte lightFlags = 1;
 public static byte wrapMode = 0;
 public static byte vibrateFlag = 0;
 /**
  * Bits 0 and 1 hold the font size index, bit 2 and bit 7 the first two style checks, and bits 3
  * and 4 the rotation index.
  */
 public static byte displayFlags = 0x41;
 public static byte menuFlags = 0x45;
 public static short screenFlags = 0x100;

 /**
  * Text(n) returns the piece that ends at the (n+1)th '|', so text after the final bar is never
  * returned.
  */
 public static String texts = "Usta va Margarita|O'qish|Sozlash|Yordam|Dastur haqida|Chiqish|Izlash|Orqaga|Tayyorlanish jarayoni...|Kitob shikastlangan\n\n|Qidirish...|Topilmadi|Ma'lumot|Vaqt: |\nPozitsiya:\n  |%)\nHajm:\n  |Keyingi|Tanlash|Shrift|Juda kichik|Kichik|O'rtacha|Katta|Qalin|Doim yorug'lik|Avtovaraqlash|Yorug'lik bilan|Vibratsiya bilan|Tekis|O'tkazish|So'z bilan|Bo'g'inlab|Harfning/Fonning rangi|Yorug'lik|Parol|Kirish|Parol xato! |\u0431)\nO'qish qoldi:\n  |Haddan tashqari katta bo'lim\n\n|Tekislash|Java kitob shaxsiy mutolaa uchun |Demo Studio|.\nSavol va takliflar reader.example manzilida qabul qilinadi.|Eslatma: Har doim kitobga kirganda 1 ni bosing. Bunda o'sha bo'limni boshiga o'tadi. (Bo'sh sahifa chiqib qolmasligi uchun)\r\nTelefon klavishlari bo'yicha:\n8 - bir qator pastga,\n2 - bir qator yuqoriga,\n9 yoki chap funksional tugma - bir varaq pastga,\n3 - bir varaq yuqoriga,\n1 - matnni boshi,\n7 - matnni oxiri,\n5 - avtovaraqlash,\n4 - avtovaraqni sekinlashtirish,\n6- avtovaraqni tezlashtirish,\n0 - izlash,\n# va 0 - izlashni davom ettirish,\n* va 1..9 - zakladkaga qo'yish,\n# va 1..9 - zakladkaga o'tish,\nchaqiruv tugmasi - ma'lumot,\no'ng funksional tugma-chiqish.|  ";
}
