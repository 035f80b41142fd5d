/*
 * Walks each nested resource-type class of the app's R and of ResourceManager.R by reflection. For
 * every int field it checks that the packaged resources map the field's id back to the same type
 * and entry name.
 */
package se.dorviro.voip.android;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.dorviro.voip.android.alltelevoip.R;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void everyIdOfRAndResourceManagerNamesTheSameResourceInThePackage() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> table : new Class<?>[] {R.class, ResourceManager.R.class}) {
			for (Class<?> type : table.getClasses()) {
				for (Field field : type.getFields()) {
					// The fields are static, so they are read with a null instance.
					int id = field.getInt(null);
					String name = type.getSimpleName() + "/" + field.getName();
					assertEquals(table.getName() + ": " + name, name,
							res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
					checked++;
				}
			}
		}
		// The fixed total makes the test fail when fields are added to or removed from either
		// table, so the two counts must follow such changes.
		assertEquals(233 + 231, checked);
	}
}
