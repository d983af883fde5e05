package ru.syritro.domain

/**
 * Returns the road kilometer written in the address lines ("12 км", "км 12"),
 * or null when none or more than one distinct value is found.
 */
fun explicitRoadKilometer(address: List<String>): String? {
    // The lookahead skips "км/ч" speeds and words that only start with "км".
    val afterValue = Regex(
        """(?<![\d.,])(\d{1,5}(?:[.,]\d{1,3})?)\s*(?:-?\s*(?:й|ый|ой))?\s*(?:км|километр(?:е|а|ов|ый)?)(?![а-яёa-z]|/ч)""",
        RegexOption.IGNORE_CASE,
    )
    val beforeValue = Regex(
        """(?:км|километр)\s*(\d{1,5}(?:[.,]\d{1,3})?)(?![\d.,])""",
        RegexOption.IGNORE_CASE,
    )

    // Values are normalized so "12,50 км" and "км 12.5" both become "12.5" and count once.
    val candidates = address
        .flatMap { text -> afterValue.findAll(text) + beforeValue.findAll(text) }
        .map { match -> match.groupValues[1].replace(',', '.').let { if ('.' in it) it.trimEnd('0').trimEnd('.') else it } }
        .distinct()
    // The comma is restored, e.g. "12.5" becomes "12,5 км".
    return candidates.singleOrNull()?.replace('.', ',')?.let { "$it км" }
}
