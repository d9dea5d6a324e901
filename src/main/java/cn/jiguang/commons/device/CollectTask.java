/*
 * Runs one collection for a topic tag on behalf of an owning schedule CollectTask: the owner's
 * collect runs when no data was given, otherwise its onCollectData does, and then the finish time
 * is stored under the tag plus "_blt".
 */
package cn.jiguang.commons.device;

import org.json.JSONObject;

import cn.jiguang.commons.log.Logger;

final class CollectTask implements Runnable {
    final String tag;
    final JSONObject data;
    final boolean forceFlag;
    final cn.jiguang.commons.schedule.CollectTask owner;

    CollectTask(cn.jiguang.commons.schedule.CollectTask owner, String tag, JSONObject data, boolean forceFlag) {
        this.owner = owner;
        this.tag = tag;
        this.data = data;
        this.forceFlag = forceFlag;
    }

    @Override
    public final void run() {
        try {
            DataCollectionController collectionPolicy = DataCollectionController.getInstance();
            // The id is used only in the log line; an unmapped tag logs -1 and collection still
            // runs.
            int topicId = collectionPolicy.getTopicId(tag);
            Logger.info("TopicManager", tag + "" + topicId);

            if (data == null) {
                this.owner.collect(this.forceFlag);
            } else {
                this.owner.onCollectData(this.forceFlag, data);
            }
            // An exception from the owner skips this write, so only finished runs are stamped.
            PrefsStore.getInstance().putLong(tag + "_blt", System.currentTimeMillis());
        } catch (Throwable e) {
            Logger.e("JCommon", "collect task failed, tag:" + tag + ", err:" + e.getMessage());
        }
    }
}
