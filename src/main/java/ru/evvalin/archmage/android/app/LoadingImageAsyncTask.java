package ru.evvalin.archmage.android.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import ru.evvalin.archmage.android.activity.GameMessageHandler;
import ru.evvalin.archmage.android.listener.ActionMessage;

/**
 *
 * Асинхронная задача на загрузку игры и обновление индикатора шага загрузки
 */
public class LoadingImageAsyncTask extends AsyncTask {
    /**
     * Выполнение задачи
     * Обновление индикатора шага загрузки.
     *
     * @param objects первый параметр - это ссылка на активити.
     * @return  не используется
     */
    @Override
    protected Object doInBackground(Object... objects) {
        // objects[0] must be an Activity. A missing or different first argument throws here,
        // outside the try, so nothing is logged by this method.
        Activity activity = (Activity) objects[0];
        try{
            // The activity and the message go to onProgressUpdate on the main thread; values[1]
            // there is always LOADING_COMPLETE.
            publishProgress( activity, ActionMessage.LOADING_COMPLETE);
        }catch (Exception e){
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Обновление индикатора шага загрузки/
     * Посылаем сообщение в активити о том что шаг загрузки выполнился
     *
     * @param values ссылка на активити а так же сообщение для отправки в активити
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        Activity activity = (Activity) values[0];
        // An activity that is not a GameMessageHandler gets no message, and no error is raised.
        if(activity instanceof GameMessageHandler){
            ( (GameMessageHandler) activity).postMessage(values[1]);
        }
    }
}
