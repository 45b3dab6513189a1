/*
 * Exposes static entry points that turn game events into analytics actions. Most methods first
 * resolve the application context through getAppContext and return silently when it is null. Login
 * and logout calls go to the LoginRecordManager singleton. Pay, level, mission, balance and
 * consumption calls each build a new record object and queue it with
 * RecordUploadHandler.addRecord. Binding stores the converted token and the player id in
 * PlayerStore and starts a DeviceBindPlayerTask only when PlayerStore reports a bind is needed.
 * Server and channel calls only set static values on ServerChannelInfo.
 */
package com.altetix.sdk.analystic.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.altetix.sdk.analystic.BalanceRecord;
import com.altetix.sdk.analystic.ConsumptionRecord;
import com.altetix.sdk.analystic.DeviceBindPlayerTask;
import com.altetix.sdk.analystic.LevelRecord;
import com.altetix.sdk.analystic.LoginRecordManager;
import com.altetix.sdk.analystic.MissionRecord;
import com.altetix.sdk.analystic.PayRecord;
import com.altetix.sdk.analystic.PlayerStore;
import com.altetix.sdk.analystic.RecordUploadHandler;
import com.altetix.sdk.analystic.SdkLogger;
import com.altetix.sdk.analystic.ServerChannelInfo;
import com.altetix.sdk.analystic.TokenUtils;

/**
 * SDK 数据统计接口
 */
public class AnalysticAgent {
    private static boolean initialized = false;

    /**
     * 绑定玩家手机token与玩家账号
     * @param context 获取applicationContext
     * @param  deviceToken 手机token（或device id）
     * @param  playerId 玩家账号
     */
    public static void bindPlayerIdToToken(Context context, String deviceToken, String
            playerId) {
        // A null result means either the given context or its application context was null; the
        // error is already logged there, so the method just stops.
        Context appContext = getAppContext(context);
        if (null == appContext) {
            return;
        }

        // TextUtils.isEmpty is true for both null and "", so a missing token or player id logs
        // "Illegal argument" and nothing is stored or sent.
        if (TextUtils.isEmpty(playerId) || TextUtils.isEmpty(deviceToken)) {
            SdkLogger.log("AnalysticAgent", "Illegal argument");
            return;
        }

        // The token is stored in its TokenUtils.convert form, not as passed in. Both saves run
        // before needsBind, so the check is made after the latest token and player id are stored.
        PlayerStore.getInstance(appContext).save(TokenUtils.convert(deviceToken));
        PlayerStore.getInstance(appContext).save(playerId);

        // When needsBind returns false, the values stay saved but no bind task is started.
        if (PlayerStore.getInstance(appContext).needsBind()) {
            // The task receives the raw player id and the application context, and execute()
            // starts it.
            new DeviceBindPlayerTask(appContext, playerId).execute();
        }
    }

    /**
     * 打点登录
     * 需要在游戏Activity的onResume的实现中
     * 调用此函数，用来记录登录行为。【请针对游戏场景中的主Activity】
     * @param context 获取applicationContext
     */

    public static void onActivityResume(Context context) {
        Context appContext = getAppContext(context);
        if (null == appContext) {
            return;
        }

        // Must be paired with onActivityPause on the same main Activity. LoginRecordManager
        // receives only the application context, not the Activity itself.
        LoginRecordManager.getInstance().onResume(appContext);

    }

    /**
     * 打点登出
     * 需要在游戏Activity的onPause的实现中
     * 调用此函数，用来记录登出行为。【请针对游戏场景中的主Activity】
     * @param context 获取applicationContext
     */
    public static void onActivityPause(Context context) {
        Context appContext = getAppContext(context);
        if (null == appContext) {
            return;
        }

        // Mirrors onActivityResume. The pause is handed to the same LoginRecordManager singleton.
        LoginRecordManager.getInstance().onPause(appContext);
    }

    /**
     * 手工登录打点
     *
     * @param  playerId:玩家账号
     */

    public static void recordLogin(Context context, String playerId) {
        Context appContext = getAppContext(context);
        if (null == appContext) {
            return;
        }
        // Unlike bindPlayerIdToToken, the player id is not checked for null or empty here; it is
        // passed straight to LoginRecordManager.
        LoginRecordManager.getInstance().recordLogin(appContext, playerId);
    }

    /**
     * 手工登出打点
     *
     * @param context 获取applicationContext
     */

    public static void recordLogout(Context context) {
        Context appContext = getAppContext(context);
        if (null == appContext) {
            return;
        }
        LoginRecordManager.getInstance().recordLogout(appContext);
    }

    /**
     * 支付行为打点
     *
     * @param playerId         玩家账号
     * @param amount           玩家充值金额
     * @param paymentChannel   充值渠道
     * @param currency         充值币种类型，如人民币为CNY
     * @param coinAmount       获得的游戏币数量
     * @param orderId          订单号
     * @param level            玩家等级
     */
    public static void recordPay(Context context,
                                 String playerId,
                                 float amount,
                                 String paymentChannel,
                                 String currency,
                                 int coinAmount,
                                 String orderId,
                                 int level) {
        Context appContext = getAppContext(context);
        if (null == appContext) {
            return;
        }

        // All arguments go to PayRecord unchanged. For example, amount 6.0 with currency "CNY" and
        // coinAmount 60 is stored as given, with no validation or conversion in this class.
        PayRecord paymentRecord = new PayRecord
                (appContext, playerId, amount, paymentChannel, currency, coinAmount,
                        orderId, level);
        // Queued rather than sent here. Upload timing is left to RecordUploadHandler.
        RecordUploadHandler.getInstance().addRecord(appContext, paymentRecord);
    }


    /**
     * 玩家角色升级开始
     *
     * @param playerLevel:玩家等级
     */
    public static void recordPlayerStartTime(Context context,
                                          String playerId,
                                          int playerLevel) {
        Context appContext = getAppContext(context);
        if (null == appContext) {
            return;
        }

        LevelRecord recordLevel = new LevelRecord(appContext,
                playerId,
                playerLevel);
        // markStart is called before the record is queued, so the queued LevelRecord already
        // carries its start mark.
        recordLevel.markStart();
        RecordUploadHandler.getInstance().addRecord(appContext, recordLevel);
    }

    /**
     * 玩家角色升级结束
     *
     * @param playerLevel:玩家等级
     */
    public static void recordPlayerEndTime(Context context,
                                     String playerId,
                                     int playerLevel) {
        Context appContext = getAppContext(context);
        if (null == appContext) {
            return;
        }

        LevelRecord recordLevel = new LevelRecord(appContext,
                playerId,
                playerLevel);
        // The end call builds its own new LevelRecord instead of reusing the start one. This class
        // keeps no link between the two beyond the same playerId and playerLevel values.
        recordLevel.markEnd();
        RecordUploadHandler.getInstance().addRecord(appContext, recordLevel);
    }


    /**
     * 任务开始打点
     *
     * @param  playerId:玩家的账号
     * @param  missionId:任务id
     * @param missionName:任务名
     */
    public static void recordMissionStartTime(Context context, String playerId,
            String missionId, String missionName) {
        Context appContext = getAppContext(context);
        if (null == appContext) {
            return;
        }
        MissionRecord recordMission = new MissionRecord(appContext,
                playerId,
                missionId,
                missionName);
        // As with levels, the start mark is set before the record is queued.
        recordMission.markStart();
        RecordUploadHandler.getInstance().addRecord(appContext, recordMission);
    }

    /**
     * 任务结束打点
     *
     * @param  playerId:玩家的账号
     * @param  missionId:任务id
     * @param  missionName:任务名
     */
    public static void recordMissionEndTime(Context context,
                                     String playerId,
                                     String missionId,
                                     String missionName) {
        Context appContext = getAppContext(context);
        if (null == appContext) {
            return;
        }
        MissionRecord recordMission = new MissionRecord(appContext,
                playerId,
                missionId,
                missionName);
        // Start and end records share only playerId, missionId and missionName. Each call queues
        // an independent MissionRecord.
        recordMission.markEnd();
        RecordUploadHandler.getInstance().addRecord(appContext, recordMission);
    }


    /**
     * 游戏币剩余打点
     *
     * @param  playerId:玩家的账号
     * @param  balance:游戏币的剩余可花费额
     */
    public static void recordBalance(Context context,
            String playerId, int balance) {
        Context appContext = getAppContext(context);
        if (null == appContext) {
            return;
        }

        BalanceRecord recordCoin = new BalanceRecord(appContext,
                playerId,
                balance);
        // One record is queued per call, holding the balance value at the moment of the call.
        RecordUploadHandler.getInstance().addRecord(appContext, recordCoin);
    }

    /**
     * 消费品消耗打点
     *
     * @param  playerId:玩家的账号
     * @param  itemId:消耗物品Id
     * @param itemName:消耗物品名称
     * @param itemAmount:消耗物品数量
     * @param coinAmount:消耗游戏币数量
     */
    public static void recordConsumption(Context context, String
            playerId, String itemId, String itemName, int itemAmount, int coinAmount) {
        Context appContext = getAppContext(context);
        if (null == appContext) {
            return;
        }

        ConsumptionRecord recordConsumption = new ConsumptionRecord(appContext,
                playerId,
                itemId,
                itemName,
                itemAmount,
                coinAmount);
        // itemAmount and coinAmount are passed as given; zero or negative values are not rejected
        // here.
        RecordUploadHandler.getInstance().addRecord(appContext, recordConsumption);
    }

    /**
     * 记录服务器id与名称
     */
    public static void recordServer(String serverId, String serverName) {
        // Needs no context and performs no null or empty checks. The values are set directly on
        // ServerChannelInfo, and each new call replaces the previous id and name.
        ServerChannelInfo.setServerId(serverId);
        ServerChannelInfo.setServerName(serverName);
    }

    /**
     * 记录渠道id与名称
     */
    public static void recordChannel(String channelId, String channelName) {
        // Same pattern as recordServer, but for the channel id and name.
        ServerChannelInfo.setChannelId(channelId);
        ServerChannelInfo.setChannelName(channelName);
    }

    /**
     * Returns the application context, or null when either the passed context or its
     * getApplicationContext() is null. It logs with an empty tag in both null cases. Callers hand
     * only this result to the singletons and records, so they hold the application context rather
     * than an Activity.
     */
    private static Context getAppContext(Context context) {
        if (null == context) {
            Log.e("", "context is null");
            return null;
        }
        Context appContext = context.getApplicationContext();
        if (null == appContext) {
            Log.e("", "appContext is null");
            return null;
        }
        return appContext;
    }


}
