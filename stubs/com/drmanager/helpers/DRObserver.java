// Replacement for the daily-reward library's observer: told each second how long until the next
// reward, and when it becomes available.
package com.drmanager.helpers;

public interface DRObserver {
    void onTimeTick(long millisUntilFinished);

    void onTimeFinish();
}
