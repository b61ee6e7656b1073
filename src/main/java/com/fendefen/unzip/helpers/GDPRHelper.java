/*
 * Connects Flutter method-channel calls to Google's User Messaging Platform consent SDK. One
 * shared instance holds the consent information, the loaded form and the pending channel result.
 * processChannelMessage stores the result and dispatches by method name, then sendSuccess answers
 * it once and clears it, so any later reply for that call is dropped. "load" has to finish before
 * "show", "isRequired" or "hasConsentForm" can see a form.
 */
package com.fendefen.unzip.helpers;

import android.app.Activity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class GDPRHelper {
    /**
     * Reply still owed to the current channel call; null once it has been answered.
     */
    MethodChannel.Result channelResult;
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;

    private static GDPRHelper _instance;

    /**
     * Created on first use and reused for every later call.
     */
    public static GDPRHelper getInstance()
    {
        if(_instance == null) {
            _instance = new GDPRHelper();
        }
        return _instance;
    }

    /**
     * True only with a loaded form and a REQUIRED status.
     */
    private boolean isRequired()
    {
        return consentInformation != null && consentForm != null && consentInformation.isConsentFormAvailable() && consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED;
    }

    private boolean hasConsentForm()
    {
        return consentInformation != null && consentForm != null && consentInformation.isConsentFormAvailable();
    }

    /**
     * Refreshes consent info with the under-age flag off. If a form is available it is loaded and
     * the reply is sent from loadForm; otherwise it replies true. An update failure replies false.
     */
    private void load(Activity activity) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        if (consentInformation.isConsentFormAvailable()) {
                            loadForm(activity);
                        } else {
                            sendSuccess(true);
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        sendSuccess(false);
                    }
                });
    }

    /**
     * Keeps the loaded form so show can display it, and replies true; a load failure replies
     * false.
     */
    private void loadForm(Activity activity)
    {
        UserMessagingPlatform.loadConsentForm(activity, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(ConsentForm form) {
                consentForm = form;
                sendSuccess(true);
            }
        },
        new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(FormError loadError) {
                sendSuccess(false);
            }
        });
    }

    /**
     * Replies false when no form has been loaded.
     */
    private void show(Activity activity)
    {
        if(consentForm != null) {

            consentForm.show(activity,
            new ConsentForm.OnConsentFormDismissedListener() {
                @Override
                public void onConsentFormDismissed(FormError formError) {
                    consentInformation.getConsentStatus();
                    // load also replies asynchronously, but sendSuccess clears the stored result,
                    // so only the first reply reaches the caller.
                    load(activity);
                    boolean result = consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED;
                    sendSuccess(result);
                }
            });

            return;
        }
        sendSuccess(false);
    }

    /**
     * False until load or loadAndShow has fetched consent information.
     */
    public boolean canRequestAds()
    {
        if(consentInformation != null) {
            return consentInformation.canRequestAds();
        }
        return false;
    }

    /**
     * Without a form, consent is assumed. With one, OBTAINED or NOT_REQUIRED counts as consent.
     */
    public boolean hasConsent()
    {
        if(hasConsentForm()) {
           return consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED
                   || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED;
        }
        return true;
    }

    /**
     * The SDK shows the form only when it is required. The reply is true whenever that flow ends
     * without error, even if no form was shown.
     */
    public void loadAndShow(Activity activity) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, error->{
                    if (error != null) {
                        sendSuccess(false);
                    } else {
                        sendSuccess(true);
                    }
                }),
                error -> sendSuccess(false));
    }

    /**
     * An unknown method name leaves the result stored and unanswered until a later call replaces
     * it.
     */
    public void processChannelMessage(Activity activity, MethodChannel.Result result, MethodCall call)
    {
        channelResult = result;
        if(call.method.equals("load")) {
            load(activity);
        }
        else if(call.method.equals("show")) {
            show(activity);
        }
        else if(call.method.equals("isRequired")) {
            sendSuccess(isRequired());
        }
        else if(call.method.equals("hasConsentForm")) {
            sendSuccess(hasConsentForm());
        }
        else if(call.method.equals("canRequestAds")) {
            sendSuccess(canRequestAds());
        }
        else if(call.method.equals("loadAndShow")) {
            loadAndShow(activity);
        }
    }

    public void sendSuccess(boolean status)
    {
        if(channelResult != null) {
            channelResult.success(status);
            channelResult = null;
        }
    }
}
