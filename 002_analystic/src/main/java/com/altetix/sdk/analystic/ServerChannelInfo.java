/*
 * The game server and channel are held in static fields that are shared process-wide.
 * AnalyticsRecord reads them when a record is built, so each record keeps the values set at that
 * moment. Later changes don't alter records already made.
 */
package com.altetix.sdk.analystic;

/**
 * The game server and channel that AnalysticAgent.recordServer / recordChannel set; every record
 * made afterwards carries them.
 */
public class ServerChannelInfo {
    /**
     * Null until set; a record built while a value is null leaves that key out of its JSON.
     */
    private static String serverId;
    private static String serverName;
    private static String channelId;
    private static String channelName;

    public static void setServerId(String serverId) {
        ServerChannelInfo.serverId = serverId;
    }

    public static void setServerName(String serverName) {
        ServerChannelInfo.serverName = serverName;
    }

    public static void setChannelId(String channelId) {
        ServerChannelInfo.channelId = channelId;
    }

    public static void setChannelName(String channelName) {
        ServerChannelInfo.channelName = channelName;
    }

    /**
     * The getters are package-private, so only code in this package can read the values.
     */
    static String getServerId() {
        return serverId;
    }

    static String getServerName() {
        return serverName;
    }

    static String getChannelId() {
        return channelId;
    }

    static String getChannelName() {
        return channelName;
    }
}
