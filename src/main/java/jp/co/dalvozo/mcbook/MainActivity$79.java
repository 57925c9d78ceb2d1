package jp.co.dalvozo.mcbook;

/**
 * Wraps a call to MainActivity.access$4300 so it can be posted as a Runnable.
 */
final class MainActivity$79 implements Runnable {
    final MainActivity this$0;

    MainActivity$79(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity.access$4300(this.this$0);
    }
}
