package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Background thread that posts a form body to the submit endpoint. On success the owner's form
 * is cleared and a confirmation is shown; otherwise an error alert is shown.
 */
public final class SubmitThread extends Thread
{
    /**
     * Encoded form body posted to the submit endpoint.
     */
    private final StringBuffer body;

    /**
     * The screen that owns the form being submitted.
     */
    private final CategoriesScreen owner;

    /**
     * @param owner the screen whose form is submitted
     * @param body  the already encoded POST body
     */
    public SubmitThread(CategoriesScreen owner, StringBuffer body)
    {
        this.owner = owner;
        this.body = body;
    }

    /**
     * Performs the HTTP POST and shows the result.
     */
    @Override
    public final void run()
    {
        try {
            // Runs on this thread so the caller is not blocked by the network request.
            HttpRequest request = new HttpRequest(2, AppConfig.baseUrl + AppConfig.feedbackLink, "POST", this.body.toString(), 1, null, true);
            HttpClient.getInstance().send(request);

            if (request.complete) {
                // Only a successful request clears the form and returns to the main screen with a
                // confirmation message.
                CategoriesScreen.setFeedbackForm(this.owner, null);
                AppConfig.showScreen(DisplayHost.mainScreen);
                AppConfig.showAlert(null, AppConfig.strings[69], 2, null, null, null, null, false, false);
                return;
            }

            // A failed response and an exception show the same error alert, and the form is kept.
            DisplayHost.setDisplayable(new Alert(AppConfig.strings[65], AppConfig.strings[119], null, AlertType.ERROR));
        } catch (Exception e) {
            DisplayHost.setDisplayable(new Alert(AppConfig.strings[65], AppConfig.strings[119], null, AlertType.ERROR));
        }
    }
}
