/*
 * Turns one pipe-delimited line of exactly twenty fields into a ShipRecord, or returns null when
 * the count differs or any field fails to convert. The two digits at the start of the first field
 * are passed to Scrambler.unscramble with each text field, and the rest of that field is the ship
 * number.
 */
package com.ralnovio.battleshipsworld.board;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.server.Scrambler;

public class ShipParser {
    private static final int FIELD_COUNT = 20;

    public static ShipRecord parse(String line) {
        ShipRecord shipRecord = null;
        try {
            // The pipe is escaped because split takes a regex; split drops trailing empty strings,
            // so a line ending in empty fields yields fewer than 20 parts and gives null.
            String[] fields = line.split("\\|");
            if (fields.length == FIELD_COUNT) {
                ShipRecord parsed = new ShipRecord();
                if (AppConstants.DEBUG_ENABLED) System.out.println(line);
                // A first field shorter than two characters throws here; the catch below turns
                // that into null.
                String rowCol = fields[0].substring(0, 2);
                parsed.setShipNumber(Integer.parseInt(fields[0].substring(2)));
                parsed.setTurnNumber(Integer.parseInt(fields[1]));
                parsed.setPlayerName(fields[2]);
                // Keys are lower-cased, so ShipRecord compares viewing keys against lower-case
                // values.
                parsed.setPlayerKey(fields[3].toLowerCase());
                parsed.setLabel(fields[4]);
                parsed.setScore(Integer.parseInt(fields[5]));
                parsed.setStatus(fields[6]);
                parsed.setStatusKey(fields[7].toLowerCase());
                parsed.setOwner(fields[8]);
                parsed.setRotation(Integer.parseInt(fields[9]));
                parsed.setRow(Integer.parseInt(fields[10]));
                parsed.setHitCount(Integer.parseInt(fields[11]));
                parsed.setSourceCode(fields[12]);
                parsed.setImageName(fields[13]);
                // Any value other than exactly N, including an empty field, counts as true.
                parsed.setActive(!fields[14].equals("N"));
                parsed.setSelected(!fields[15].equals("N"));
                Scrambler scrambler = new Scrambler();
                parsed.setHorizontalText(scrambler.unscramble(fields[16], Integer.parseInt(rowCol.substring(0, 1)), Integer.parseInt(rowCol.substring(1))));
                parsed.setVerticalText(scrambler.unscramble(fields[17], Integer.parseInt(rowCol.substring(0, 1)), Integer.parseInt(rowCol.substring(1))));
                String missCount = fields[18];
                // An empty miss count is stored as -1 instead of failing the parse.
                if (missCount.equals("")) {
                    missCount = "-1";
                }
                parsed.setMissCountFromIndex(Integer.valueOf(missCount));
                parsed.setCodeFromExtra(fields[19]);
                // only a fully parsed record is returned
                shipRecord = parsed;
            }
        } catch (Exception e) {
            // Any failure, including a null line, yields null; the trace is printed only in debug
            // builds.
            if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
        }
        return shipRecord;
    }
}
