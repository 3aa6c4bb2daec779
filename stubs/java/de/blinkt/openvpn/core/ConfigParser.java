/*
 * Replacement for the OpenVPN engine library's .ovpn parser: reads directives with their
 * arguments (quotes kept together), '#' and ';' comments and inline <tag> ... </tag> blocks, then
 * builds a VpnProfile from what the engine uses: the remote servers and inline credentials.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    /** Each directive's occurrences, each one its words, the directive first. */
    private final Map<String, List<List<String>>> options = new HashMap<>();
    /** The text of each inline block, by its tag. */
    private final Map<String, String> inline = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        final BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            final String text = line.trim();
            if (text.startsWith("<") && text.endsWith(">") && !text.startsWith("</")) {
                final String tag = text.substring(1, text.length() - 1);
                final StringBuilder body = new StringBuilder();
                String inner;
                while ((inner = in.readLine()) != null && !inner.trim().equals("</" + tag + ">")) {
                    body.append(inner).append('\n');
                }
                if (inner == null) throw new ConfigParseError("No closing tag </" + tag + "> found");
                inline.put(tag, body.toString());
                continue;
            }
            final List<String> words = words(text);
            if (!words.isEmpty()) options.computeIfAbsent(words.get(0), k -> new ArrayList<>()).add(words);
        }
    }

    /** Splits a line into words; quoted words stay whole, and a comment ends the line. */
    private static List<String> words(String line) throws ConfigParseError {
        final List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            final char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '#' || c == ';') {
                break;
            } else if (c == '"' || c == '\'') {
                final int end = line.indexOf(c, i + 1);
                if (end < 0) throw new ConfigParseError("Unterminated quote in: " + line);
                words.add(line.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = i;
                while (end < line.length() && !Character.isWhitespace(line.charAt(end))) end++;
                words.add(line.substring(i, end));
                i = end;
            }
        }
        return words;
    }

    /** The words of the last occurrence of a directive, or null. */
    private List<String> last(String directive) {
        final List<List<String>> all = options.get(directive);
        return all == null ? null : all.get(all.size() - 1);
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        final VpnProfile profile = new VpnProfile();
        final List<String> port = last("port");
        final List<String> proto = last("proto");
        final String defaultPort = port != null && port.size() > 1 ? port.get(1) : "1194";
        final String defaultProto = proto != null && proto.size() > 1 ? proto.get(1) : "udp";
        for (List<String> remote : options.getOrDefault("remote", List.of())) {
            if (remote.size() < 2) throw new ConfigParseError("remote needs a server name");
            final VpnProfile.Connection connection = new VpnProfile.Connection();
            connection.mServerName = remote.get(1);
            connection.mServerPort = remote.size() > 2 ? remote.get(2) : defaultPort;
            connection.mUseUdp = (remote.size() > 3 ? remote.get(3) : defaultProto).startsWith("udp");
            profile.mConnections.add(connection);
        }
        final String auth = inline.get("auth-user-pass");
        if (auth != null) {
            final String[] credentials = auth.split("\n");
            profile.mUsername = credentials[0];
            if (credentials.length > 1) profile.mPassword = credentials[1];
        }
        return profile;
    }
}
