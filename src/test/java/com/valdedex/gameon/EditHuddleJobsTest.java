package com.valdedex.gameon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.common.base.Optional;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.activity.EditHuddleActivity;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.activity.HuddleCreatedActivity;
import com.valdedex.gameon.ui.activity.LandingSectionActivity;
import com.valdedex.gameon.ui.widget.ContactItem;
import com.valdedex.gameon.ui.widget.SectionView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import static com.valdedex.gameon.HuddlePhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a huddle and editing it from its About tab. */
@RunWith(RobolectricTestRunner.class)
public class EditHuddleJobsTest {
    private HuddlePhone phone;

    @Before
    public void boot() {
        phone = new HuddlePhone();
    }

    @After
    public void close() {
        phone.close();
    }

    /**
     * From the landing section's create row, the new huddle gets topics, then details
     * (name, description, avatar from the photo picker), then members; it is created and opens
     * with its confirmation screen on top.
     */
    @Test
    public void createHuddleFromLandingSection() throws Exception {
        contacts("Dee Lane", phone.person("+15555554054", "Dee"));
        EditHuddleActivity edit = startCreate(phone.signIn("+15555554004", "Cal"), "Cal's Corner", "Sunday games");
        View page = edit.findViewById(R.id.edit_huddle_pager);
        toggle(page, person("Dee"));
        click(next(edit));

        Intent opened = started(HuddleActivity.class);
        Huddle made = opened.getParcelableExtra("huddle");
        assertTrue(edit.isFinishing());
        HuddleActivity huddle = (HuddleActivity) phone.launch(opened);
        Activity created = phone.launch(started(HuddleCreatedActivity.class));
        await(created.findViewById(android.R.id.content), v -> isText(v, "Cal's Corner"));
        click(created.findViewById(R.id.go_button));
        assertTrue(waitFor(created::isFinishing));

        View about = tab(huddle, ABOUT);
        for (String shown : new String[]{"Sunday games", "River Hawks", "Dee"}) await(about, v -> isText(v, shown));
        assertFalse(Host.await(app().huddles().getHuddleObs(made.getId())).getAvatarURL().isEmpty());
    }

    /** A huddle made with no members picked is created too, and opens with its confirmation screen. */
    @Test
    public void createHuddleWithoutMembersOpensIt() throws Exception {
        contacts();
        EditHuddleActivity edit = startCreate(phone.signIn("+15555554014", "Nia"), "Nia's Nook", "");
        click(next(edit));

        Intent opened = started(HuddleActivity.class);
        assertEquals("Nia's Nook", opened.<Huddle>getParcelableExtra("huddle").getName());
        phone.launch(opened);
        started(HuddleCreatedActivity.class);
    }

    /**
     * From the About tab an admin edits the huddle's follows (adds one topic, removes
     * another), its details, adds and removes members and adds an admin; each change shows there.
     */
    @Test
    public void editHuddleFromAboutTab() throws Exception {
        contacts("Finn Hale", phone.person("+15555554055", "Finn"), "Gus Rey", phone.person("+15555554056", "Gus"));
        Activity landing = phone.signIn("+15555554005", "Eve");
        Huddle mine = Host.await(app().huddles().newHuddleObs("Eve's Den", null, "Quiet", Optional.of(false)));
        phone.follow(mine, "River Hawks");
        Host.await(app().huddles().addHuddleMembersObs(mine.getId(), Collections.singletonList("+15555554055")));
        View about = tab(phone.openHuddle(phone.restart(landing), "Eve's Den"), ABOUT);
        await(about, v -> isText(v, "Finn"));

        View topics = phone.edit(about, v -> v instanceof SectionView && shows(v, app().getString(R.string.following)));
        toggle(topics, v -> isText(v, "River Hawks"));
        toggle(topics, v -> isText(v, "Harbor Bears"));
        phone.save();
        View details = phone.edit(about, v -> v instanceof SectionView && shows(v, app().getString(R.string.row_about_details)));
        type(details, R.id.edit_huddle_name, "Eve's Hall");
        type(details, R.id.edit_huddle_description, "Loud");
        phone.save();
        // Each list takes the huddle's members and the phone's contacts as they come, and a tap
        // is answered after its debounce: the person taps once the list has both.
        View add = phone.edit(about, row(R.string.add_members));
        assertTrue(waitFor(() -> findScrolling(add, person("Gus")) != null && findScrolling(add, person("Finn")) == null));
        toggle(add, person("Gus"));
        phone.save();
        toggle(phone.edit(about, row(R.string.remove_members)), person("Finn"));
        phone.save();
        View admin = phone.edit(about, row(R.string.add_admin));
        assertTrue(waitFor(() -> findScrolling(admin, person("Eve")) != null && findScrolling(admin, person("Finn")) != null));
        toggle(admin, person("Gus"));
        phone.save();

        for (String shown : new String[]{"Harbor Bears", "Eve's Hall", "Loud", "Gus"}) await(about, v -> isText(v, shown));
        waitFor(() -> find(about, v -> isText(v, "River Hawks") || isText(v, "Finn")) == null);
        assertNull(find(about, v -> isText(v, "River Hawks") || isText(v, "Finn")));
        List<User> admins = Host.await(app().huddles().getHuddleAdminsObs(mine.getId()));
        assertEquals(2, admins.size());
    }

    /** A camera capture, which comes back with no data, gives the huddle the captured photo. */
    @Test
    public void cameraCaptureSetsHuddleAvatar() throws Exception {
        contacts();
        Activity landing = phone.signIn("+15555554016", "Ada");
        Huddle mine = Host.await(app().huddles().newHuddleObs("Ada's Room", null, "", Optional.of(false)));
        View about = tab(phone.openHuddle(phone.restart(landing), "Ada's Room"), ABOUT);
        View details = phone.edit(about, v -> v instanceof SectionView && shows(v, app().getString(R.string.row_about_details)));
        Activity edit = (Activity) details.getContext();
        click(await(details, v -> v.getId() == R.id.edit_avatar_layout));
        // The camera writes its photo to the file the chooser named, and answers with no data.
        try (FileOutputStream out = new FileOutputStream(new File(edit.getExternalCacheDir(), "huddle_avatar.jpg"))) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(edit).receiveResult(Host.nextStarted(WAIT), Activity.RESULT_OK, null);
        assertTrue(waitFor(() -> draw(edit) && next(edit).isEnabled()));
        phone.save();
        assertTrue(Host.await(app().huddles().getHuddleObs(mine.getId())).getAvatarURL().startsWith("https://"));
    }

    /** Removing a huddle's topics sends them in the DELETE's body; the server drops just those. */
    @Test
    public void removedFollowsReachTheServer() throws Exception {
        phone.signIn("+15555554015", "Oz");
        Huddle mine = Host.await(app().huddles().newHuddleObs("Oz's Picks", null, "", Optional.of(false)));
        phone.follow(mine, "River Hawks", "Harbor Bears");
        List<Topic> follows = Host.await(app().huddles().getHuddleFollowsObs(mine.getId()));
        assertEquals(2, follows.size());

        Topic hawks = follows.get(follows.get(0).getName().equals("River Hawks") ? 0 : 1);
        List<Topic> left = Host.await(app().huddles().removeHuddleFollowsObs(mine.getId(), Collections.singletonList(hawks)));
        assertEquals(1, left.size());
        assertEquals("Harbor Bears", left.get(0).getName());
    }

    /**
     * Opens the create screen from the landing section's create row and fills its first two
     * pages: one topic, then name, description and a picture; the check to go on stays off until
     * both a name and a picture are given. Leaves the members page showing.
     */
    private EditHuddleActivity startCreate(Activity landing, String name, String description) throws Exception {
        click(await(landing.findViewById(R.id.list), v -> v.getId() == R.id.title));
        Activity section = phone.launch(started(LandingSectionActivity.class));
        click(await(section.findViewById(R.id.list1), v -> v.isClickable() && shows(v, "Create a huddle")));
        EditHuddleActivity edit = (EditHuddleActivity) phone.launch(started(EditHuddleActivity.class));
        View page = edit.findViewById(R.id.edit_huddle_pager);

        toggle(page, v -> isText(v, "River Hawks"));
        forward(edit, 1);
        type(page, R.id.edit_huddle_name, name);
        type(page, R.id.edit_huddle_description, description);
        assertFalse(next(edit).isEnabled());
        click(await(page, v -> v.getId() == R.id.edit_avatar_layout));
        shadowOf(edit).receiveResult(Host.nextStarted(WAIT), Activity.RESULT_OK, new Intent().setData(photo(edit)));
        assertTrue(waitFor(() -> draw(edit) && next(edit).isEnabled()));
        forward(edit, 2);
        return edit;
    }

    /** Taps the header's forward button, and waits until the pager shows the next page. */
    private static void forward(Activity edit, int page) {
        click(next(edit));
        assertTrue(waitFor(() -> ((ViewPager) edit.findViewById(R.id.edit_huddle_pager)).getCurrentItem() == page));
    }

    /** A person's row in an edit screen's list. */
    private static Predicate<View> person(String name) {
        return v -> v instanceof ContactItem && shows(v, name);
    }

    /** The header's forward or check button. */
    private static View next(Activity edit) {
        return edit.findViewById(R.id.header).findViewById(R.id.right1);
    }

    /** A placeholder row of the About tab's people (add members, remove members, add admin). */
    private static Predicate<View> row(int label) {
        return v -> v instanceof ContactItem && shows(v, app().getString(label));
    }
}
