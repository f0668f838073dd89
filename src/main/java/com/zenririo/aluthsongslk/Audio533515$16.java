package com.zenririo.aluthsongslk;

/**
 * Load listener for one AudioItem. The result goes to access$2900 with the activity and item.
 */
final class Audio533515$16
    implements StreamInfoTask.LoadListener
{

    @Override
    public final void onComplete(DownloadResult result)
    {
        Audio533515.access$2900(activity, item, result);
    }

    @Override
    public final void onResponse(String lastBadHtml, int responseCode)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other codes leave it unchanged.
        if(responseCode == -3 || responseCode == -1)
            activity.lastBadHtml = lastBadHtml;
    }

    Audio533515$16(Audio533515 audio533515, AudioItem audioitem)
    {
        activity = audio533515;
        item = audioitem;
    }

    final Audio533515 activity;
    final AudioItem item;
}
