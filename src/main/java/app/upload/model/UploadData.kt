/*
 * Bundles everything for one upload run: the images, project ids, backend URI, cookie,
 * translations, image total, tenant and locale text, and purpose. Equality and hashing compare all
 * nine properties.
 */
package app.upload.model

import java.net.URI

class UploadData(
    val imagesToUpload: List<ImageToUpload>,
    val projectId: String,
    val resumeToProjectId: String,
    val backendUrl: URI,
    val cookie: Cookie,
    val translations: List<TranslationPair>,
    val totalNumberOfImages: Int,
    val tenantAndLocale: String,
    val purpose: String
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UploadData) return false

        // List equality compares element by element and in order, so the same images in a
        // different order make two UploadData unequal. ImageToUpload's own equals decides each
        // element.
        if (imagesToUpload != other.imagesToUpload) return false
        if (projectId != other.projectId) return false
        if (resumeToProjectId != other.resumeToProjectId) return false
        if (backendUrl != other.backendUrl) return false
        if (cookie != other.cookie) return false
        if (translations != other.translations) return false
        // totalNumberOfImages is passed in separately rather than derived from
        // imagesToUpload.size, so both values are compared.
        if (totalNumberOfImages != other.totalNumberOfImages) return false
        if (tenantAndLocale != other.tenantAndLocale) return false
        if (purpose != other.purpose) return false

        return true
    }

    override fun hashCode(): Int {
        var result = imagesToUpload.hashCode()

        result = 31 * result + projectId.hashCode()
        result = 31 * result + resumeToProjectId.hashCode()
        result = 31 * result + backendUrl.hashCode()
        result = 31 * result + cookie.hashCode()
        result = 31 * result + translations.hashCode()
        result = 31 * result + totalNumberOfImages.hashCode()
        result = 31 * result + tenantAndLocale.hashCode()
        result = 31 * result + purpose.hashCode()
        return result
    }

    override fun toString(): String {
        // The string embeds every ImageToUpload's toString, including any inline image content.
        return "UploadData(imagesToUpload=$imagesToUpload, projectId=$projectId, resumeToProjectId=$resumeToProjectId, backendUrl=$backendUrl, cookie=$cookie, translations=$translations, totalNumberOfImages=$totalNumberOfImages, tenantAndLocale=$tenantAndLocale, purpose=$purpose)"
    }
}
