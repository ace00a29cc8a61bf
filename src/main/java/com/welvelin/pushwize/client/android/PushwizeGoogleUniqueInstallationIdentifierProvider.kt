/*
 * Supplies the installation identifier by reading the Google advertising id through
 * AdvertisingIdClient and returning its id string.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.util.Log

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException

import java.io.IOException

private const val ERROR_MESSAGE = "Failed to get advertising id."

internal class PushwizeGoogleUniqueInstallationIdentifierProvider : PushwizeUniqueInstallationIdentifierProvider
{
    override fun getIdentifier(context: Context): String?
    {
        var adFetchInfo: AdvertisingIdClient.Info? = null
        try
        {
            // This call blocks, and Play Services rejects it on the main thread; that
            // IllegalStateException is not caught here.
            adFetchInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        }
        catch (exception: GooglePlayServicesNotAvailableException)
        {
            if(PushwizeLog.LOG_ENABLED)
                Log.e(LOG_TAG, ERROR_MESSAGE, exception)
        }
        catch (exception: GooglePlayServicesRepairableException)
        {
            if(PushwizeLog.LOG_ENABLED)
                Log.e(LOG_TAG, ERROR_MESSAGE, exception)
        }
        catch (exception: IOException)
        {
            if(PushwizeLog.LOG_ENABLED)
                Log.e(LOG_TAG, ERROR_MESSAGE, exception)
        }
        return adFetchInfo?.id
    }
}
