package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ics-openvpn's ConfigParser: reads an OpenVPN client profile, one option a line
 * (comments and inline blocks skipped), and makes a VpnProfile of its first "remote" and "proto".
 */
public class ConfigParser {
    private final Map<String, List<String>> mOptions = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        boolean inBlock = false;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            // Inline blocks are dropped here; ics-openvpn reads them, such as <ca>, into the
            // profile.
            if (inBlock) {
                inBlock = !line.startsWith("</");
            } else if (line.startsWith("<")) {
                inBlock = !line.startsWith("</");
            } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                List<String> words = Arrays.asList(line.split("\\s+"));
                // Only each option's first line is kept; ics-openvpn keeps every remote as a
                // connection.
                mOptions.putIfAbsent(words.get(0), new ArrayList<>(words.subList(1, words.size())));
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = mOptions.get("remote");
        if (remote == null || remote.isEmpty())
            throw new ConfigParseError("No remote in the profile");
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(0);
        try {
            if (remote.size() > 1)
                profile.mServerPort = Integer.parseInt(remote.get(1));
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Bad port " + remote.get(1));
        }
        List<String> proto = mOptions.get("proto");
        String protocol = remote.size() > 2 ? remote.get(2) : proto != null && !proto.isEmpty() ? proto.get(0) : "udp";
        profile.mUseUdp = protocol.startsWith("udp");
        return profile;
    }

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String reason) {
            super(reason);
        }
    }
}
