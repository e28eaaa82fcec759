/*
 * Adds an options menu entry to the web page screen that composes an email asking to subscribe.
 * The item is added when the subscription address resource is read. Choosing it builds a send
 * intent to that address, with subject and body also taken from resources, and hands it to the
 * system chooser.
 */
package net.rendavia.orpheodroid.ui.news;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import net.rendavia.orpheodroid.R;

public class NewsActivity extends BrowserActivity {

    private final int MENU_SUBSCRIBE = 0;

    public NewsActivity() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Any exception while reading the address or adding the item is printed. The menu is still
        // built by super, just without the subscribe entry.
        try {

            String emailTo = getResources().getString(R.string.SiteNewsSubscriptionEmail);


            if (emailTo != null) {

                MenuItem subscribe = menu.add(0, MENU_SUBSCRIBE, 0, R.string.News_Subscribe);
                subscribe.setIcon(android.R.drawable.ic_menu_send);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {


            // The id given to the item in onCreateOptionsMenu; other items go to the default
            // handling.
            case MENU_SUBSCRIBE:
                subscribeNews();

                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void subscribeNews() {


        String emailTo = getResources().getString(R.string.SiteNewsSubscriptionEmail);
        String emailMsg = getResources().getString(R.string.News_EmailMessage);
        String emailSubject = getResources().getString(R.string.News_EmailSubject);

        if (emailTo != null) {

            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email. EXTRA_EMAIL
            // takes an array of recipients, which here holds one address.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
            i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            i.putExtra(Intent.EXTRA_TEXT, emailMsg.toString());
            // The system's chooser says so when no app handles this intent
            startActivity(Intent.createChooser(i, emailSubject));

        }

    }
}
