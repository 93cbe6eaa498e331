/*
 * Runnable that, when run, performs one of three MyApplication tasks on the held application,
 * picked by kind.
 */
package ru.elvetec.gamelib;

public final class MyApplicationRunnable implements Runnable {
    public final int kind; public final MyApplication application;
    public MyApplicationRunnable(int kind, MyApplication application) { this.kind = kind; this.application = application; }
    @Override
    public final void run() {
        // 0 initialises the control type, 1 sends user data, and any other value runs the
        // volume-stream task.
        switch (kind) {
            case 0: {
                MyApplication.initControlType(application);
                break;
            }
            case 1: {
                MyApplication.sendUserDataTask(application);
                break;
            }
            default: {// 2
                MyApplication.setVolumeStreamTask(application);
                break;
            }
        }
    }
}
