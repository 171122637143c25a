/*
 * Static helpers shared across the app: opening the local SQLite helper, reading network and Wi-Fi
 * state, and turning JSON and epoch values into dates. It also formats dates and amounts in
 * Spanish style, does date arithmetic, controls the soft keyboard, makes random identifiers,
 * strips accents, scales bitmaps and computes SHA-256 hashes. The only shared state is the static
 * date formatters, and each formatting method sets Europe/Madrid on its formatter before using it.
 */
package com.privivo.atem;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

//Clase que define métodos genéricos usables
public final class Utils {

    final static TimeZone tzMadrid = TimeZone.getTimeZone("Europe/Madrid");
    /**
     * Shared formatters; the formatting methods set tzMadrid on them before each use.
     */
    final static DateFormat longSpanish = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    final static DateFormat shortSpanish = new SimpleDateFormat("dd/MM/yyyy");
    final static DateFormat hourSpanish = new SimpleDateFormat("HH:mm:ss");
    /**
     * Two digits each for day, month, year, hour, minute and second, giving a 12-character stamp
     * with no separators.
     */
    final static DateFormat codcli = new SimpleDateFormat("ddMMyyHHmmss");

    //Retorna objeto para trabajar con SQLite.
    static ConexionSQLiteHelper getDBconn(Context context) {

        String DB_NAME = "atem_bd";
        // The version comes from the db_version string resource and must parse as an integer, or
        // parseInt throws NumberFormatException. Callers close the returned helper, as
        // TarifasFragment.fillFromDb does.
        String DB_VERSION = context.getString(R.string.db_version);

        int DB_VERSION_INT = Integer.parseInt(DB_VERSION);

        ConexionSQLiteHelper conector = new ConexionSQLiteHelper(context, DB_NAME, null, DB_VERSION_INT);

        return conector;
    }

    //Retorna true si hay conexión a Internet. Necesario añadir permisos.
    static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable());
    }

    /**
     * Returns 0 when the active network is not a connected Wi-Fi. Otherwise it classifies the
     * lowercased network name: 1 if it contains "android" (checked first), 2 if it contains
     * "atem", and 3 for any other or unknown name.
     */
    static Integer isWifiConnected(Context context) {
        boolean wifi=false;

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();

        if ((mWifi != null) && ConnectivityManager.TYPE_WIFI == mWifi.getType() && mWifi.isConnected()){
            wifi=true;
        }

        if (!wifi) return 0;

        String nombreWifi = mWifi.getExtraInfo();

        // When the connection info carries no name, the SSID is taken from the configured network
        // whose id matches the current connection.
        if (nombreWifi==null || nombreWifi.isEmpty()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo winfo = wifiManager.getConnectionInfo();
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            for( WifiConfiguration i : list ) {
                if(i.networkId == winfo.getNetworkId()) {
                    nombreWifi=i.SSID;
                }
            }
        }


        if (nombreWifi==null || nombreWifi.isEmpty()) {
            return 3;
        }
        else if (nombreWifi.toLowerCase().contains("android")) {
            return 1;
        }
        else if (nombreWifi.toLowerCase().contains("atem")) {
            return 2;
        }
        else {
            return 3;
        }
    }

    static String getWifiName(Context context) {
        boolean wifi=false;

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();

        if ((mWifi != null) && ConnectivityManager.TYPE_WIFI == mWifi.getType() && mWifi.isConnected()){
            wifi=true;
        }

        // Returns "no wifi" off Wi-Fi, null when the name is unknown, otherwise the lowercased
        // name.
        if (!wifi) return "no wifi";

        String nombreWifi = mWifi.getExtraInfo();

        return nombreWifi == null ? null : nombreWifi.toLowerCase();
    }

//region JSON métodos conversión
    //Convierte objeto json a string
    static String json2string(String texto) {
        // Treats null, empty and the literal text "null" alike, since a JSON null may arrive as
        // that string.
        if (texto == null || texto.isEmpty() || "null".equals(texto)) {
            return null;
        } else {
            return texto;
        }
    }

    //Convierte objeto json a date
    static Date json2date(String fecha) {
        if (fecha == null || fecha.isEmpty() || "null".equals(fecha)) {
            return null;
        } else {
            // Expects the "/Date(ms)/" form: substring(6, length - 2) strips "/Date(" and ")/", so
            // "/Date(86400000)/" yields 86400000 milliseconds.
            Long fec = Long.parseLong(fecha.substring(6, fecha.length() - 2));
            Date dtmTemp = new Date(fec);
            return dtmTemp;
        }
    }
//endregion

    static Date seconds2Date(Long secondsFrom1970) {
        // Zero is treated like null and yields no date; other values are seconds, multiplied by
        // 1000 for Date.
        if (secondsFrom1970==null || secondsFrom1970==0) return null;
        Date dtmTemp=new Date(secondsFrom1970 * 1000L);
        return dtmTemp;
    }

    static Integer dateToseconds(Date fecha) {
        if (fecha==null) return null;
        // Milliseconds are divided by 1000, dropping any fraction of a second.
        return (int) (fecha.getTime() / 1000);
    }

    //Devuelve fecha en formato español de tipo java.util.Date
    static String dateTimeSpanish(Date fecha) {
        longSpanish.setTimeZone(tzMadrid);
        return longSpanish.format(fecha);
    }

    static String dateSpanish(Date fecha) {
        shortSpanish.setTimeZone(tzMadrid);
        return shortSpanish.format(fecha);
    }

    static String timeSpanish(Date fecha) {
        hourSpanish.setTimeZone(tzMadrid);
        return hourSpanish.format(fecha);
    }

    //Retorna cadena con fecha y hora actuales en formato  español
    static String nowSpanish() {
        longSpanish.setTimeZone(tzMadrid);
         return longSpanish.format(new Date());
    }

    //Retorna cadena con código de cliente con fecha y hora actuales en formato  español
    static String nowCodCli() {
        codcli.setTimeZone(tzMadrid);
        return codcli.format(new Date());
    }

    //Retorna la fecha del primer día del mes en curso, hora 0
    static Date firstDayOfMonth() {
        // Calendar.getInstance uses the device's default zone, unlike the Madrid-based formatters
        // above.
        Calendar cal= Calendar.getInstance();
        cal.set(Calendar.DATE,1);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);

        return cal.getTime();
    }

    //Retorna la fecha del primer día del año en curso, hora 0
    static Date firstDayOfYear() {
        Calendar cal= Calendar.getInstance();
        cal.set(Calendar.DAY_OF_YEAR,1);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);

        return cal.getTime();
    }

    //Retorna la fecha de hace tres años en formato español
    static String minSincroDate() {
        Calendar cal= Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.YEAR,-3);

        // Returns the day three years before today as dd/MM/yyyy.
        return dateSpanish(cal.getTime());
    }

//region Formatos númericos
    static String floatSpanish(float numero) {
        // Comma decimal, dot grouping and always two decimals, so 1234.5 becomes "1.234,50".
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
        formatSymbols.setDecimalSeparator(',');
        formatSymbols.setGroupingSeparator('.');

        DecimalFormat df = new DecimalFormat("#,##0.00",formatSymbols);

        return df.format(numero);
    }

    static String floatNoDecimal(float numero) {
        // Rounds with DecimalFormat's default HALF_EVEN mode, so 2.5 gives "2" and 3.5 gives "4".
        DecimalFormat df = new DecimalFormat("#");
        return df.format(numero);
    }
//endregion

    // Devuelve fecha adaptada
    static Date datePlusSeconds(Date fecha, int segundos) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha);
        calendar.add(Calendar.SECOND, segundos);
        return calendar.getTime();
    }

    static Date datePlusDays(Date fecha, int dias) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha);
        // Adding days rolls over month and year, e.g. 3 days after the 30th of a 31-day month
        // lands on the 2nd of the next.
        calendar.add(Calendar.DAY_OF_MONTH, dias);
        return calendar.getTime();
    }

    /**
     * Both dates are cut to midnight of their Madrid calendar day by formatting to dd/MM/yyyy and
     * parsing back. The millisecond result is 0 for the same day, positive when date1 falls on a
     * later day and negative when earlier.
     */
    static long compareOnlyDates(Date date1,Date date2) throws ParseException {
            String pattern="dd/MM/yyyy";

            SimpleDateFormat format=new SimpleDateFormat(pattern);
            format.setTimeZone(tzMadrid);
            String stringDate1 = format.format(date1);
            String stringDate2 = format.format(date2);

            date1=format.parse(stringDate1);
            date2=format.parse(stringDate2);

            long milis1 = date1.getTime();
            long milis2 = date2.getTime();

            long diff = milis1-milis2;

            return diff;
    }

    //Retorna cadena con fecha y hora actuales menos 1900 segundos en formato  español
    static String nowSincro() {
        // 1900 seconds is 31 minutes 40 seconds before now, formatted as dd/MM/yyyy HH:mm:ss.
        return dateTimeSpanish(datePlusSeconds(new Date(),-1900));
    }

    static String euros(float importe) {
        return floatSpanish(importe) + " €";
    }

    static void fragmentGoBack(FragmentActivity fragmentActivity, boolean hide)
    {
        if (hide) hideKeyboard(fragmentActivity);
        fragmentActivity.onBackPressed();
    }

    static void hideKeyboard(FragmentActivity fragmentActivity) {
        View view = fragmentActivity.getCurrentFocus();
        // With nothing focused there is no window token to hide the keyboard from, so nothing is
        // done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    static void showKeyboard(FragmentActivity fragmentActivity, View view) {
        InputMethodManager manager = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    static int getRandomId(){
        Random rand = new Random();

        // nextInt(147483646) gives 0 to 147483645, so ids fall from 2000000000 to 2147483645, just
        // under Integer.MAX_VALUE.
        int number = 2000000000+rand.nextInt(147483646);

        return number;
    }

    static String getRandomCODCLI(){
        Random rand = new Random();

        // Gives 0 to 9998 wrapped in parentheses, e.g. "(42)".
        int number = rand.nextInt(9999);

        String codcli="("+number+")";

        return codcli;
    }

    public static String removeDiacriticalMarks(String string) {
        if (string == null) return null;
        // NFD splits accented letters into a base letter plus a combining mark, and the regex
        // removes the marks, so "canción" becomes "cancion".
        return Normalizer.normalize(string, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    public static String lowerNoAccents(String string) {
        if (string == null) return null;
        return removeDiacriticalMarks(string).toLowerCase();
    }

    public static Bitmap resizeBitmap(Bitmap bitmap,int maxWidth,int maxHeight) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Only bitmaps larger than the box are scaled. The smaller ratio keeps the aspect, e.g.
        // 2000x1000 into 800x800 gives scale 0.4 and 800x400, without filtering.
        if (!(width <= maxWidth && height <= maxHeight)) {
            float widthScale = (float)maxWidth / width;
            float heightScale = (float)maxHeight / height;

            float scale = Math.min(heightScale, widthScale);

            width = Math.round(scale * width);
            height = Math.round(scale * height);

            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        }

        return bitmap;
    }

    public static String getSHA256(String input)
    {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] encodedhash = md.digest(
                input.getBytes(StandardCharsets.UTF_8));

        // Signum 1 reads the digest as a positive number, and %064x restores leading zeros to the
        // full 64 hex digits of a 32-byte hash.
        return String.format("%064x", new BigInteger(1,  encodedhash));

    }

    public static String filenameFromPath(String path) {
        if (path==null || path.isEmpty()) return path;
        // Keeps the text after the last backslash; with none, lastIndexOf gives -1 and the whole
        // string is returned.
        return path.substring(path.lastIndexOf("\\") + 1);
    }

}
