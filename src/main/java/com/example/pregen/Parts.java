/*
 * Holds an on/off flag for each Part in one static map that the static initializer sets to on.
 * Every read and write goes through synchronized static methods, so commands and start paths see
 * one consistent state. set reports through an Outcome whether anything changed, and describe
 * renders all flags as one chat line.
 */
package com.example.pregen;

import java.util.EnumMap;
import java.util.Map;

/**
 * The three parts of the mod that /pregen ufp, link and manager turn on or off. All start on
 * and the switches are kept in memory only, so a restart turns every part on again.
 */
final class Parts {
    enum Part {
        UFP("ufp"),
        LINK("link"),
        MANAGER("manager");

        /** The command literal: /pregen &lt;key&gt; [on|off]. */
        final String key;

        Part(String key) {
            this.key = key;
        }
    }

    /** What a switch did: done=false when nothing changed, with the message telling why. */
    record Outcome(boolean done, String message) {}

    /**
     * Shared across threads; touched only inside the synchronized methods of this class.
     */
    private static final Map<Part, Boolean> on = new EnumMap<>(Part.class);

    static {
        // Every enum constant gets an entry, so on.get never returns null in the methods below.
        for (Part part : Part.values()) on.put(part, true);
    }

    private Parts() {}

    /** One line: which parts are on, with the way to switch them. */
    static synchronized String describe() {
        StringBuilder line = new StringBuilder("Parts:");
        for (Part part : Part.values()) {
            // Section-sign colour codes: green for on, red for off, then back to grey for the rest
            // of the line.
            line.append(' ').append(part.key).append('=')
                    .append(on.get(part) ? "§aon§7" : "§coff§7");
        }
        return line.append(" (switch one with /pregen <part> on|off)").toString();
    }

    static synchronized Outcome set(Part part, boolean value) {
        String state = value ? "on" : "off";
        // A request for the state already set changes nothing and returns done=false, with the
        // message saying so.
        if (on.get(part) == value) {
            return new Outcome(false, part.key + " is already " + state + ".");
        }
        on.put(part, value);
        // Turning ufp off blocks new starts only; a run already going finishes its work.
        String note = part == Part.UFP && !value ? " No run starts until it is turned on again." : "";
        return new Outcome(true, part.key + " is now " + state + "." + note);
    }

    /** The all-off switch of every start path (start, profile, resume, the automatic resume). */
    static synchronized boolean ufpOn() {
        return on.get(Part.UFP);
    }
}
