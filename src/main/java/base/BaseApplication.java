package base;

import android.app.Application;

/** Common application base; App builds on it. */
public class BaseApplication extends Application
{
}
