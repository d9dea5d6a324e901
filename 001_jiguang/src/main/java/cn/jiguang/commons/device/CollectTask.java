package cn.jiguang.commons.device;

import org.json.JSONObject;

final class CollectTask implements Runnable {
    final String tag;
    final JSONObject data;
    final boolean forceFlag;
    final BaseAppCollector owner;

    CollectTask(BaseAppCollector owner, String tag, JSONObject data, boolean forceFlag) {
        this.owner = owner;
        this.tag = tag;
        this.data = data;
        this.forceFlag = forceFlag;
    }

    @Override
    public final void run() {
        try {
            DataCollectionController collectionPolicy = DataCollectionController.getInstance();
            int topicId = collectionPolicy.getTopicId(tag);
            JLogger.info("TopicManager", tag + "" + topicId);

            if (data == null) {
                this.owner.collect(this.forceFlag);
            } else {
                this.owner.collectData(this.forceFlag, data);
            }
        } catch (Throwable e) {
            JLogger.e("JCommon", "collect task failed, tag:" + tag + ", err:" + e.getMessage());
        }
    }
}
