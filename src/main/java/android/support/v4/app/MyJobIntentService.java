package android.support.v4.app;

/**
 * The support library's JobIntentService, which on Android O and later may throw a SecurityException
 * when it takes the next piece of work after the job was stopped; that work is then dropped instead of
 * crashing the service. It lives in this package to reach the package-private dequeueWork().
 */
public abstract class MyJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            return null;
        }
    }
}
