/*
 * Exercises the parts command on a shared server. It lists the parts, switches one off, refuses a
 * repeated switch, blocks every start form while the main part is off, and refuses switches from
 * operators below level 4 while still letting level 2 list the parts.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** /pregen ufp|link|manager [on|off]. */
class PartsCommandTest extends OnStandInServer {

    /** A command line typed by a source of the given operator level, as the server runs it. */
    private static List<String> runAs(int level, String line) {
        MinecraftServer mc = server.server();
        List<String> replies = new ArrayList<>();
        // The source collects every reply message into the list and runs at the given permission
        // level under the name Operator.
        CommandSourceStack source = new CommandSourceStack(message -> replies.add(message.getString()),
                mc.overworld(), level, "Operator", mc, null);
        // Commands must run on the server thread, so the call is submitted there, and join waits
        // for it so that the replies are complete on return.
        mc.submit(() -> mc.getCommands().performPrefixedCommand(source, line)).join();
        return replies;
    }

    @Test
    void partsShowSwitchAndUfpOffStartsNoRun() {
        assertEquals(List.of("§7[PreGen] Parts: ufp=§aon§7 link=§aon§7 manager=§aon§7 (switch one with /pregen <part> on|off)"),
                server.run("/pregen ufp"));
        assertEquals(List.of("§a[PreGen] link is now off."), server.run("/pregen link off"));
        assertTrue(server.run("/pregen manager").get(0).contains("ufp=§aon§7 link=§coff§7 manager=§aon§7"));
        assertEquals(List.of("§c[PreGen] link is already off."), server.run("/pregen link off"));

        assertEquals(List.of("§a[PreGen] ufp is now off. No run starts until it is turned on again."),
                server.run("/pregen ufp off"));
        // An area is set so that the starts can only fail on the main part being off.
        server.run("/pregen radius 16");
        for (String start : List.of("/pregen start", "/pregen start 1", "/pregen start 1 profile")) {
            assertEquals(List.of("§c[PreGen] Ultra Fast Pregen is off. Turn it on with /pregen ufp on."),
                    server.run(start), start);
        }
        // None of the three start forms left a run behind.
        assertNull(PregenRuns.current());
    }

    @Test
    void onlyLevelFourSwitchesAPart() {
        assertEquals(List.of("§c[PreGen] Turning a part of the mod on or off needs operator level 4."),
                runAs(3, "/pregen manager off"));
        // Level 2 still sees the parts, and the refused switch changed nothing.
        assertTrue(runAs(2, "/pregen manager").get(0).contains("manager=§aon§7"));
    }
}
