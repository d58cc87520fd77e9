package com.velvano.android.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

public class HalloDataUtils {
    /**
     * Compares calendar day, month and year in the default time zone, not elapsed time. 23:59 and
     * 00:01 the next day give false.
     */
    public static boolean isSameCalendarDay(Date d1, Date d2) {
        return d1.getDate() == d2.getDate() &&
                d1.getMonth() == d2.getMonth() &&
                d1.getYear() == d2.getYear();
    }

    /**
     * Milliseconds are not reset, so the result keeps the current time's millisecond part (0 to
     * 999).
     */
    public static Date midnightDate(Date d) {
        Date newDate = new Date();

        newDate.setDate(1);
        newDate.setYear(d.getYear());
        newDate.setMonth(d.getMonth());
        newDate.setDate(d.getDate());

        newDate.setHours(0);
        newDate.setMinutes(0);
        newDate.setSeconds(0);

        return newDate;
    }

    /**
     * Picks one label. On the same calendar day: "Just now" under 1 minute, "Minutes ago" under 5
     * minutes, otherwise "2:33 PM". Up to 24 h from today's midnight: "Yesterday". Up to 7 days:
     * the weekday name. Otherwise "Oct 1, 2013".
     */
    public static String labelForDate(Date date) {
        long nowUTCEpoch = new Date().getTime() ;

        Date midnightToday = midnightDate(new Date());
        long midnightTodayUTCEpoch = midnightToday.getTime();

        long targetDateUTCEpoch = date.getTime() ;
        long timeDiff = nowUTCEpoch - targetDateUTCEpoch ;
        long midnightTimeDiff = midnightTodayUTCEpoch - targetDateUTCEpoch ;

        // Absolute values, so a time 30 s in the future on the same day also reads "Just now".
        timeDiff = Math.abs(timeDiff);
        midnightTimeDiff = Math.abs(midnightTimeDiff);

        String dateString ;

        if (HalloDataUtils.isSameCalendarDay(new Date(), date)) {
            if(timeDiff < 60 * 1000){
                // Just now
                dateString = "Just now" ;
            }
            else if(timeDiff < 60 * 1000 * 5){
                // n minutes ago
                dateString = "Minutes ago" ;
            }
            else {
                // 2:33 PM
                SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
                dateString = formatter.format(date);
            }
        } else if(midnightTimeDiff < 24 * 60 * 1000 * 60) {
            return "Yesterday";
        } else if(midnightTimeDiff < 24 * 7 * 60 * 1000 * 60) {
            // "Monday"
            SimpleDateFormat weekDayFormatter = new SimpleDateFormat("EEEE");
            dateString = weekDayFormatter.format(date) ;
        }
        else {
            // Oct 1, 2013
            SimpleDateFormat monthYearDayFormatter = new SimpleDateFormat("MMM d, yyyy");
            dateString = monthYearDayFormatter.format(date) ;
        }

        return dateString;
    }

    /**
     * Returns 40 lowercase hex characters, or null if the digest throws. The input is encoded with
     * the platform default charset.
     */
    public static String sha1(String s) {
        String string = null;

        try {
            MessageDigest shaDig = MessageDigest.getInstance("SHA1");

            byte[] b = shaDig.digest(s.getBytes());

            string = byteToHex(b);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return string;
    }

    /**
     * Two lowercase hex digits per byte, the same output as byteToHex.
     */
    private static String byteArray2Hex(byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    private static String byteToHex(byte[] data) {
        // BigInteger(1, ...) reads the bytes as positive. The width pads with leading zeros: 20
        // bytes give "%040x", so leading zero bytes stay in the output.
        return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
    }

    /**
     * A connection whose Accept-Encoding is set by hand hands its body over as sent, so a gzip or
     * deflate body is decoded here. Any other body is returned as it is.
     */
    public static InputStream decodedBody(URLConnection connection, InputStream body) throws IOException {
        String encoding = connection.getContentEncoding();
        if ("gzip".equalsIgnoreCase(encoding))
            return new GZIPInputStream(body);
        if ("deflate".equalsIgnoreCase(encoding))
            return new InflaterInputStream(body);
        return body;
    }

    public static byte[] compress(byte[] input) {
        // The buffer is the input length times 1.001, truncated, plus one, so 1000 bytes give
        // 1002. Deflate is called until the stream is finished, and each written count is kept.
        byte[] output = new byte[(int) (((double) input.length) * 1.001D) + 1];
        Deflater compresser = new Deflater();
        compresser.setInput(input);
        compresser.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (!compresser.finished()) {
            int deflated = compresser.deflate(output);
            bos.write(output, 0, deflated);
        }
        compresser.end();
        return bos.toByteArray();
    }

    /**
     * Reads the file at the given path and returns
     * the files binary representation in an array of bytes.
     *
     * @param path - Absolute path of the file to read.
     * @return - Array of bytes describing the file at the input path.
     */
    public static byte[] readFile(String path) {
        // Stays null if opening or reading throws.
        byte[] output = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            FileInputStream input = new FileInputStream(new File(path));
            byte[] buffer = new byte[4096];
            while (true) {
                int bytesReadFromStream = input.read(buffer, 0, 4096);
                // read returns -1 at end of file. A read of 0 also stops the loop.
                if (bytesReadFromStream <= 0) {
                    break;
                }
                bos.write(buffer, 0, bytesReadFromStream);
            }
            input.close();
            output = bos.toByteArray();
            bos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return output;
    }

    /**
     * Reads the file at the given path and returns
     * the files json object.
     *
     * @param path - Absolute path of the file to read.
     * @return - JSON object describing the file at the input path.
     */
    public static JSONObject readJSONFromFile(String path) {
        // Null if the file can't be read or its UTF-8 text is not a JSON object.
        JSONObject output = null;

        byte[] json = HalloDataUtils.readFile(path);
        if (json != null) {
            try {
                String encoding = "utf-8";
                String jsonStr = new String(json, encoding);
                output = new JSONObject(jsonStr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return output;
    }

    /**
     * Write json object to the file at the given path.
     *
     * @param path   - Absolute path of the file to write.
     * @param object - The json object to print to the file.
     */
    public static void writeJSONToFile(String path, JSONObject object) throws Exception {
        // Replaces any existing file. Exceptions go to the caller, unlike the read helpers.
        FileOutputStream fos = new FileOutputStream(new File(path));

        fos.write(object.toString().getBytes());

        fos.close();
    }
}
