package de.tortano.epaper.android.uni

import com.sourcepoint.cmplibrary.creation.SpConfigDataBuilder
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.MessageLanguage

/**
 * Fills the config from the extras set by ConsentManager. Missing extras yield 0 or an empty name.
 */
internal class ConsentManagerActivityOnCreate1(private val activity: ConsentManagerActivity) :
    Function1<SpConfigDataBuilder, Unit> {
    override fun invoke(config: SpConfigDataBuilder) {
        config.accountId = activity.intent.getIntExtra("accountId", 0)
        config.propertyId = activity.intent.getIntExtra("propertyId", 0)
        config.propertyName = activity.intent.getStringExtra("propertyName")?:""
        config.messLanguage = MessageLanguage.GERMAN
        // GDPR is the only campaign requested.
        with(config) { +CampaignType.GDPR }
    }
}
