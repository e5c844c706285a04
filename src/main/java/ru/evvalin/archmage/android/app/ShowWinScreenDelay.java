package ru.evvalin.archmage.android.app;

import android.os.AsyncTask;
import android.util.Log;

import ru.evvalin.archmage.android.activity.GameMessageHandler;
import ru.evvalin.archmage.android.listener.ActionMessage;

//отложенное открытие экрана победы
public class ShowWinScreenDelay extends AsyncTask {
    /**
     * Отображение экрана победителя.
     *
     * @param objects параметры
     */
    @Override
    protected Object doInBackground(Object... objects) {

        // An interrupted sleep or a non-Integer delay lands in the catch, so the win screen
        // message is then never sent.
        try {
            // objects[1], when present, must be an Integer delay in milliseconds; without it the
            // wait is 1000 ms.
            if(objects.length > 1){
                //задержка на отображение экрана победителя
                Thread.sleep((Integer)objects[1]);
            }else{
                //задержка на отображение экрана победителя
                Thread.sleep(1000);
            }
            //отправка сообщения в главный поток
            publishProgress( objects[0]);
        }catch (Exception e){
            //ошибка отображения экрана победителя
            Log.e(ArchmageApplication.APPLICATION_TAG, e.getMessage(), e);
        }
        // The result is unused; the message reaches the activity only through onProgressUpdate.
        return null;
    }

    /**
     * отображение окна победы
     * @param values активити, которой отправляется сообщение об отображении экрана победителя
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        //отображение экрана победы
        if(values[0] instanceof GameMessageHandler){
            ( (GameMessageHandler) values[0]).postMessage(ActionMessage.SHOW_WIN);
        }
    }
}
