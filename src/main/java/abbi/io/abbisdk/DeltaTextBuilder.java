/*
 * Turns a rich-text delta, a JSON object whose "ops" array holds insert operations with optional
 * attributes, into one styled SpannableStringBuilder. buildText walks the ops in order, styles
 * each op's text through buildSpan and holds it in a line buffer until an op containing a newline
 * arrives. That op's attributes then decide the line's list prefix and alignment before the buffer
 * is flushed into the result. Mention embeds are expanded through resolveMention, and
 * detectDirection lets left and right alignment be mirrored for right-to-left text. Any exception
 * is logged and the text built up to that point is returned.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.json.JSONArray;
import org.json.JSONObject;

class DeltaTextBuilder {
    /**
     * The state carried across iterations lives in prevSize and num. A null jsonObject throws
     * inside the try, so the caller gets an empty builder instead of an exception.
     */
    static SpannableStringBuilder buildText(JSONObject jsonObject, long promotionId, @Nullable Cta.CtaListener ctaListener) {
        // stringBuilder is the finished output; spanBuilder collects the styled pieces of the
        // current line until a newline-bearing op flushes them.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();

        // prevSize is the offset in stringBuilder where the current line starts, so an alignment
        // span covers only that line.
        int prevSize = 0;
        // num is the running ordered-list counter; every line that is not an ordered item resets
        // it to 0.
        int num = 0;

        try {
            JSONArray jsonArray = jsonObject.optJSONArray("ops");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject currObject = jsonArray.getJSONObject(i);
                    String substr;

                    // An insert is either a plain string or an embed object; only a "mention"
                    // embed yields text, and any other embed contributes an empty string.
                    JSONObject insertedObj = currObject.optJSONObject("insert");
                    if (insertedObj != null) {
                        JSONObject mention = insertedObj.optJSONObject("mention");
                        substr = mention != null ? resolveMention(mention.optString("id")) : "";
                    } else {
                        substr = currObject.optString("insert");
                    }

                    // This branch runs only when the text begins with a newline and is longer than
                    // two characters. For "\nHello" the pending line is flushed with no prefix or
                    // alignment, "Hello" starts the next line and numbering restarts. For "\na"
                    // (two characters) the branch is skipped.
                    if (substr.startsWith("\n") && substr.length() > "/n".length()) {
                        stringBuilder.append(spanBuilder);
                        stringBuilder.append("\n");
                        spanBuilder.clear();
                        prevSize = stringBuilder.length();
                        substr = substr.substring("\n".length());
                        num = 0;
                    }

                    // The op is styled after any leading newline has been cut off, so that newline
                    // never carries the op's character styles.
                    spanBuilder.append(buildSpan(substr, currObject, promotionId, ctaListener));

                    // An op holding a newline ends a line, and the line-level attributes (list,
                    // align) are read from that op rather than from the text ops before it.
                    if (substr.contains("\n")) {
                        JSONObject attrObject = currObject.optJSONObject("attributes");
                        if (attrObject != null) {
                            String prefix = "";
                            if (!attrObject.optString("list").isEmpty()) {
                                // A bullet line resets the counter, so an ordered list that
                                // follows it starts again at 1.
                                if (attrObject.optString("list").equals("bullet")) {
                                    prefix = "\u2022 ";
                                    num = 0;
                                } else if (attrObject.optString("list").equals("ordered")) {
                                    // Consecutive ordered lines give "1.  ", "2.  ", "3.  ". A
                                    // list value other than bullet or ordered leaves the prefix
                                    // empty and num unchanged.
                                    num++;
                                    prefix = num + ".  ";
                                }
                            } else {
                                num = 0;
                            }

                            // The prefix is appended before the line's text, so it sits at the
                            // start of the line and falls inside the alignment span.
                            stringBuilder.append(prefix);
                            stringBuilder.append(spanBuilder);

                            if (!attrObject.optString("align").isEmpty()) {
                                // detectDirection scans all of stringBuilder from its start, not
                                // only the current line, so the first strong character anywhere in
                                // the text so far decides the direction.
                                int direction = detectDirection(stringBuilder);
                                // ALIGN_NORMAL and ALIGN_OPPOSITE follow the paragraph direction,
                                // so "left" on right-to-left text needs ALIGN_OPPOSITE and "right"
                                // needs ALIGN_NORMAL. An unknown align value adds no span.
                                switch (attrObject.optString("align")) {
                                    case "left":
                                        if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
                                            stringBuilder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), prevSize, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        } else {
                                            stringBuilder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), prevSize, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                        break;
                                    case "right":
                                        if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
                                            stringBuilder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), prevSize, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        } else {
                                            stringBuilder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), prevSize, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                        break;
                                    case "center":
                                        stringBuilder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), prevSize, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                }
                            }
                            // The next line begins after this flush, including its trailing
                            // newline.
                            prevSize = stringBuilder.length();
                            spanBuilder.clear();
                        } else {
                            // A newline op without attributes flushes a plain line and restarts
                            // list numbering.
                            num = 0;
                            stringBuilder.append(spanBuilder);
                            prevSize = stringBuilder.length();
                            spanBuilder.clear();
                        }
                    }
                }

                // Drops the final character, which is the trailing newline when the last op ended
                // with one. Text still held in spanBuilder after the last newline-bearing op is
                // not appended.
                if (stringBuilder.length() > 0) {
                    stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return stringBuilder;
    }

    /**
     * Each attribute that is present adds its own span over the whole text, so bold, italic,
     * underline, font, size and color combine. Any exception yields an empty string, and the op
     * then adds nothing.
     */
    private static SpannableString buildSpan(String text, JSONObject currObject, long promotionId, @Nullable Cta.CtaListener ctaListener) {
        try {
            SpannableString resultString = new SpannableString(text);
            JSONObject attrObject = currObject.optJSONObject("attributes");
            if (attrObject != null) {
                if (!attrObject.optString("link").isEmpty()) {
                    // A "link" attribute hands the text to SpannableCta with the link value as the
                    // cta, a cta id of -1 and the promotion id; the listener is attached only when
                    // one is supplied.
                    SpannableCta spanCta = new SpannableCta(resultString);
                    spanCta.setCtaId(-1L);
                    spanCta.setCta(attrObject.optString("link"));
                    spanCta.setPromotionId(promotionId);

                    if (ctaListener != null) {
                        spanCta.setCtaListener(ctaListener);
                    }
                }

                if (attrObject.optBoolean("bold")) {
                    resultString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, resultString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (attrObject.optBoolean("italic")) {
                    resultString.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, resultString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (attrObject.optBoolean("underline")) {
                    resultString.setSpan(new UnderlineSpan(), 0, resultString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (!attrObject.optString("font").isEmpty()) {
                    // A font failure is caught here, so the size and color spans after it are
                    // still applied.
                    try {
                        resultString.setSpan(new FontSpan(attrObject.optString("font")), 0, resultString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        Logger.logError("failed to set font typeface " + e.getMessage());
                    }
                }

                if (!attrObject.optString("size").isEmpty()) {
                    // AbsoluteSizeSpan with an int takes pixels, so the size string is converted
                    // by JsonUtils.parseDimension first.
                    int size = JsonUtils.parseDimension("fontSize", attrObject.optString("size"), 1);

                    resultString.setSpan(new AbsoluteSizeSpan(size), 0, resultString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (!attrObject.optString("color").isEmpty()) {
                    // A color that parseColorWithAlpha returns as null is skipped; the string is
                    // parsed a second time for the span itself.
                    if (DisplayUtils.parseColorWithAlpha(attrObject.optString("color"), 1f) != null) {
                        resultString.setSpan(new ForegroundColorSpan(DisplayUtils.parseColorWithAlpha(attrObject.optString("color"), 1f)), 0, resultString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            return resultString;
        } catch (Exception e) {
            Logger.logError("Failed to buildSpannableString " + e.getMessage());
            return new SpannableString("");
        }
    }

    /**
     * Expands the mention id through ExpressionParser. An empty or null result becomes a single
     * space, and a value wrapped in single quotes, such as "'abc'", becomes abc.
     */
    private static String resolveMention(String id) {
        String val = ExpressionParser.expand(id);
        if (TextUtils.isEmpty(val)) {
            val = " ";
        } else if (val.startsWith("'") && val.endsWith("'")) {
            val = val.substring(1, val.length() - 1);
        }

        return val;
    }

    /**
     * Returns the direction of the first character whose directionality is exactly LEFT_TO_RIGHT
     * or RIGHT_TO_LEFT. With no such character (empty text, digits only) or on an exception it
     * falls back to LEFT_TO_RIGHT.
     */
    private static int detectDirection(SpannableStringBuilder builder) {
        try {
            int result = Character.DIRECTIONALITY_LEFT_TO_RIGHT;
            for (int i = 0; i < builder.length(); i++) {
                if (Character.getDirectionality(builder.charAt(i)) == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                    result = Character.DIRECTIONALITY_LEFT_TO_RIGHT;
                    break;
                } else if (Character.getDirectionality(builder.charAt(i)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
                    result = Character.DIRECTIONALITY_RIGHT_TO_LEFT;
                    break;
                }
            }
            return result;
        } catch (Exception e) {
            Logger.logError("Failed to check string direction " + e.getMessage());
            return Character.DIRECTIONALITY_LEFT_TO_RIGHT;
        }
    }
}
