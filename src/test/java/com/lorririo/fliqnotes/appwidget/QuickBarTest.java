/*
 * Places the quick bar widget in Robolectric's widget host and clicks its three buttons, checking
 * the launch opens HomeActivity, the add button an insert on the notes URI, and the voice button
 * SpeechActivity.
 */
package com.lorririo.fliqnotes.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.HomeActivity;
import com.lorririo.fliqnotes.ui.SpeechActivity;
import com.lorririo.provider.NotesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickBarTest {
	@Test
	public void buttonsOpenAppNewNoteAndVoiceNote() {
		Application app = RuntimeEnvironment.getApplication();
		// createWidget runs the provider for a new widget id and getViewFor inflates the views it
		// built.
		View bar = shadowOf(AppWidgetManager.getInstance(app))
				.getViewFor(shadowOf(AppWidgetManager.getInstance(app)).createWidget(QuickBar.class, R.layout.widget_quick_bar));
		bar.findViewById(R.id.quick_bar_launch).performClick();
		// Each started intent is taken off the queue, so each check sees the latest click only.
		assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		bar.findViewById(R.id.quick_add_note).performClick();
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals(NotesContract.Notes.CONTENT_URI, add.getData());
		bar.findViewById(R.id.quick_add_voice).performClick();
		assertEquals(SpeechActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
