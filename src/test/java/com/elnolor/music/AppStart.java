/*
 * Builds and sets up the main activity and lets Host finish the work this starts. It then prints
 * the title and each row of the track list.
 */
package com.elnolor.music;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, the host here, and prints what its screen shows. The README's
 * start command runs it: mvn test -Dtest=AppStart. Surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		// Host comes first so its task executor and bound service are in place when setup starts
		// work.
		Host host = new Host();
		Audio586180 activity = Robolectric.buildActivity(Audio586180.class).setup().get();
		// Waits for the started work to end before the list is read.
		host.run();
		ListView list = (ListView) activity.findViewById(R.id.track_list);
		System.out.println(activity.getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
	}
}
