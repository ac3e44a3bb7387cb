/*
 * Holds the settings of one kind of challenge: its id, title texts, image, two numeric values and
 * flags that say which options a challenge setup offers. A template starts from createInstance and
 * is then configured through chained with* calls, each of which calls the matching setter and
 * returns the same instance. formattedTitle builds the shown title from formatTitle, the value
 * picked by changeableValue, an optional game name, cents formatting or the filter's
 * published-year rule. Because the class implements Serializable, every non-null field, including
 * the filter, must itself be serializable for a template to serialize.
 */
package nl.pelnotia.boardgamestats.main;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;

public class ChallengeTemplate implements Serializable {
    /* challenge settings */
    private int[] targetCounts = {5, 10, 15, 20, 30, 50};
    /**
     * Default thresholds used instead of targetCounts where game counts apply; like targetCounts,
     * the array is shared by reference through its getter and setter.
     */
    private int[] gameCountTargetCounts = {5, 10, 25, 100, 0};
    /**
     * May stay null; formattedTitle checks for null before reading the published-year rule.
     */
    private FilterDefinition filter;
    private String selectedGroupName;
    private boolean hasCustomFilter;
    private boolean hasAllTimeOption;
    /**
     * hasValueFormat and hasNameFormat decide which arguments formattedTitle passes to the format
     * string, and valueInCents switches the value to a two-decimal cents rendering.
     */
    private boolean hasValueFormat, hasNameFormat, hasPeriodSelection, hasHardcoreSwitch,
                    hasIncludeNumbersSwitch, hasMultipleYearsSelection, valueInCents;
    /**
     * Whether the ignore-other-copy option is shown; ignoreOtherCopyOnByDefault below is its
     * starting state, and both are set together by withIgnoreOtherCopySwitch.
     */
    private boolean hasIgnoreOtherCopySwitch;
    private boolean ignoreOtherCopyOnByDefault;
    /**
     * Whether the base-games-only option is shown; baseGamesOnByDefault below is its starting
     * state, and both are set together by withBaseGamesOnlySwitch.
     */
    private boolean hasBaseGamesOnlySwitch;
    private boolean baseGamesOnByDefault;
    private boolean needsPlayerSelection;
    private boolean autoFill, onlyNewToMe, someToAllGames, unlimitedGamesList;
    /**
     * Boxed so that null means not set; withPlayRuleIndexNotPlayed sets both at once.
     */
    private Integer playRuleIndexNotPlayedPeriod, playRuleIndexPlayedPeriod;
    /* default challenge properties */
    private String templateId;
    private String title;
    private String formatTitle;
    private String subtitle;
    private String explanation;
    private int imageResId;
    private int challengeType;
    private int changeableValue; /* which of the 2 values is used in the formatted title (1: value1, otherwise value2) */
    /**
     * Only the value chosen by changeableValue reaches the formatted title, but both stay readable
     * through their getters.
     */
    private int value1, value2;
    private boolean ongoingChallenge;
    private boolean noStartDate;

    /**
     * Every flag not passed here starts false, filter starts null and changeableValue starts 0, so
     * formattedTitle uses value2 until withChangeableValue(1) is called. title must be non-null,
     * because replace is called on it.
     */
    public static ChallengeTemplate createInstance(String templateId, String title, String subtitle, int imageResId, String explanation, int challengeType, int value1, int value2, boolean autoFill) {
        ChallengeTemplate template = new ChallengeTemplate();
        template.setTemplateId(templateId);
        template.setTitle(title);
        template.setSubtitle(subtitle);
        template.setImageResId(imageResId);
        template.setExplanation(explanation);
        template.setChallengeType(challengeType);
        template.setValue1(value1);
        template.setValue2(value2);
        template.setAutoFill(autoFill);
        // The plain title doubles as the format string with its line breaks turned into spaces, so
        // a title written over two lines shows on one; a later withFormat call overwrites it.
        template.setFormatTitle(title.replace("\n", " "));
        return template;
    }

    /* cents value formatted with two decimals */
    public String formattedCentsValue(int centsValue) {
        NumberFormat uiNumberFormatter = NumberFormat.getNumberInstance();
        uiNumberFormatter.setMaximumFractionDigits(2);
        uiNumberFormatter.setMinimumFractionDigits(2);
        // BigDecimal keeps the division exact; an int divided by 100 has at most two decimals, so
        // HALF_UP never actually rounds here.
        BigDecimal bdValue = new BigDecimal(centsValue);
        bdValue = bdValue.divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
        return uiNumberFormatter.format(bdValue);
    }

    /* formatted title including the value and gameName param if needed */
    public String formattedTitle(String gameName) {
        if (hasValueFormat) {
            // Only 1 selects value1; 0, 2 or any other number selects value2.
            int selectedValue = (changeableValue == 1) ? value1 : value2;
            if (valueInCents) {
                // The cents branch passes a single string, so formatTitle needs a %s here and the
                // game name is ignored even when hasNameFormat is set.
                return String.format(formatTitle, formattedCentsValue(selectedValue));
            } else if (hasNameFormat) {
                // A missing game name is shown as an ellipsis character, so the title still
                // formats before a game is chosen.
                return String.format(formatTitle, selectedValue, gameName == null ? "\u2026" : gameName);
            } else if (filter != null && filter.getYearPublishedRule() != null) {
                // The published year is the second argument, so formatTitle needs two specifiers
                // in this case; a name format takes priority over the year rule.
                return String.format(formatTitle, selectedValue, filter.getYearPublishedRule().yearPublished());
            } else {
                return String.format(formatTitle, selectedValue);
            }
        } else if (hasNameFormat) {
            // Name-only format: the single argument is the game name or the ellipsis placeholder.
            return String.format(formatTitle, gameName == null ? "\u2026" : gameName);
        }
        // With neither format flag, the string is returned untouched, so a % in it is shown
        // literally.
        return formatTitle;
    }

    public int getChallengeType() {
        return challengeType;
    }

    public int getChangeableValue() {
        return changeableValue;
    }

    public String getExplanation() {
        return explanation;
    }

    public FilterDefinition getFilter() {
        return filter;
    }

    public String getFormatTitle() {
        return formatTitle;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public int[] getGameCountTargetCounts() {
        return gameCountTargetCounts;
    }

    public int getImageResId() {
        return imageResId;
    }

    public Integer getPlayRuleIndexNotPlayedPeriod() {
        return playRuleIndexNotPlayedPeriod;
    }

    public Integer getPlayRuleIndexPlayedPeriod() {
        return playRuleIndexPlayedPeriod;
    }

    public String getSelectedGroupName() {
        return selectedGroupName;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public int[] getTargetCounts() {
        return targetCounts;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTitle() {
        return title;
    }

    public int getValue1() {
        return value1;
    }

    public int getValue2() {
        return value2;
    }

    public boolean isAutoFill() {
        return autoFill;
    }

    public boolean isBaseGamesOnByDefault() {
        return baseGamesOnByDefault;
    }

    public boolean isHasAllTimeOption() {
        return hasAllTimeOption;
    }

    public boolean isHasBaseGamesOnlySwitch() {
        return hasBaseGamesOnlySwitch;
    }

    public boolean isHasCustomFilter() {
        return hasCustomFilter;
    }

    public boolean isHasHardcoreSwitch() {
        return hasHardcoreSwitch;
    }

    public boolean isHasIgnoreOtherCopySwitch() {
        return hasIgnoreOtherCopySwitch;
    }

    public boolean isHasIncludeNumbersSwitch() {
        return hasIncludeNumbersSwitch;
    }

    public boolean isHasMultipleYearsSelection() {
        return hasMultipleYearsSelection;
    }

    public boolean isHasNameFormat() {
        return hasNameFormat;
    }

    public boolean isHasPeriodSelection() {
        return hasPeriodSelection;
    }

    public boolean isHasValueFormat() {
        return hasValueFormat;
    }

    public boolean isIgnoreOtherCopyOnByDefault() {
        return ignoreOtherCopyOnByDefault;
    }

    public boolean isNeedsPlayerSelection() {
        return needsPlayerSelection;
    }

    public boolean isNoStartDate() {
        return noStartDate;
    }

    public boolean isOngoingChallenge() {
        return ongoingChallenge;
    }

    public boolean isOnlyNewToMe() {
        return onlyNewToMe;
    }

    public boolean isSomeToAllGames() {
        return someToAllGames;
    }

    public boolean isUnlimitedGamesList() {
        return unlimitedGamesList;
    }

    public boolean isValueInCents() {
        return valueInCents;
    }

    public void setAutoFill(boolean autoFill) {
        this.autoFill = autoFill;
    }

    public void setBaseGamesOnByDefault(boolean baseGamesOnByDefault) {
        this.baseGamesOnByDefault = baseGamesOnByDefault;
    }

    public void setChallengeType(int challengeType) {
        this.challengeType = challengeType;
    }

    /**
     * 1 selects value1 for the title; any other number selects value2.
     */
    public void setChangeableValue(int changeableValue) {
        this.changeableValue = changeableValue;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public void setFilter(FilterDefinition filter) {
        this.filter = filter;
    }

    public void setFormatTitle(String formatTitle) {
        this.formatTitle = formatTitle;
    }

    public void setGameCountTargetCounts(int[] gameCountTargetCounts) {
        this.gameCountTargetCounts = gameCountTargetCounts;
    }

    public void setHasAllTimeOption(boolean hasAllTimeOption) {
        this.hasAllTimeOption = hasAllTimeOption;
    }

    public void setHasBaseGamesOnlySwitch(boolean hasBaseGamesOnlySwitch) {
        this.hasBaseGamesOnlySwitch = hasBaseGamesOnlySwitch;
    }

    public void setHasCustomFilter(boolean hasCustomFilter) {
        this.hasCustomFilter = hasCustomFilter;
    }

    public void setHasHardcoreSwitch(boolean hasHardcoreSwitch) {
        this.hasHardcoreSwitch = hasHardcoreSwitch;
    }

    public void setHasIgnoreOtherCopySwitch(boolean hasIgnoreOtherCopySwitch) {
        this.hasIgnoreOtherCopySwitch = hasIgnoreOtherCopySwitch;
    }

    public void setHasIncludeNumbersSwitch(boolean hasIncludeNumbersSwitch) {
        this.hasIncludeNumbersSwitch = hasIncludeNumbersSwitch;
    }

    public void setHasMultipleYearsSelection(boolean hasMultipleYearsSelection) {
        this.hasMultipleYearsSelection = hasMultipleYearsSelection;
    }

    public void setHasNameFormat(boolean hasNameFormat) {
        this.hasNameFormat = hasNameFormat;
    }

    public void setHasPeriodSelection(boolean hasPeriodSelection) {
        this.hasPeriodSelection = hasPeriodSelection;
    }

    public void setHasValueFormat(boolean hasValueFormat) {
        this.hasValueFormat = hasValueFormat;
    }

    public void setIgnoreOtherCopyOnByDefault(boolean ignoreOtherCopyOnByDefault) {
        this.ignoreOtherCopyOnByDefault = ignoreOtherCopyOnByDefault;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public void setNeedsPlayerSelection(boolean needsPlayerSelection) {
        this.needsPlayerSelection = needsPlayerSelection;
    }

    public void setNoStartDate(boolean noStartDate) {
        this.noStartDate = noStartDate;
    }

    public void setOngoingChallenge(boolean ongoingChallenge) {
        this.ongoingChallenge = ongoingChallenge;
    }

    public void setOnlyNewToMe(boolean onlyNewToMe) {
        this.onlyNewToMe = onlyNewToMe;
    }

    public void setPlayRuleIndexNotPlayedPeriod(Integer playRuleIndexNotPlayedPeriod) {
        this.playRuleIndexNotPlayedPeriod = playRuleIndexNotPlayedPeriod;
    }

    public void setPlayRuleIndexPlayedPeriod(Integer playRuleIndexPlayedPeriod) {
        this.playRuleIndexPlayedPeriod = playRuleIndexPlayedPeriod;
    }

    public void setSelectedGroupName(String selectedGroupName) {
        this.selectedGroupName = selectedGroupName;
    }

    public void setSomeToAllGames(boolean someToAllGames) {
        this.someToAllGames = someToAllGames;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTargetCounts(int[] targetCounts) {
        this.targetCounts = targetCounts;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUnlimitedGamesList(boolean unlimitedGamesList) {
        this.unlimitedGamesList = unlimitedGamesList;
    }

    public void setValue1(int value1) {
        this.value1 = value1;
    }

    public void setValue2(int value2) {
        this.value2 = value2;
    }

    public void setValueInCents(boolean valueInCents) {
        this.valueInCents = valueInCents;
    }

    /**
     * Each with* method sets one or two fields through their setters and returns this, so the
     * calls can follow createInstance in a single chain.
     */
    public ChallengeTemplate withAllTimeOption() {
        setHasAllTimeOption(true);
        return this;
    }

    /**
     * Turns the option on and sets its starting state in one call.
     */
    public ChallengeTemplate withBaseGamesOnlySwitch(boolean baseGamesOnByDefault) {
        setHasBaseGamesOnlySwitch(true);
        setBaseGamesOnByDefault(baseGamesOnByDefault);
        return this;
    }

    public ChallengeTemplate withChangeableValue(int selectedIndex) {
        setChangeableValue(selectedIndex);
        return this;
    }

    public ChallengeTemplate withCustomFilter() {
        setHasCustomFilter(true);
        return this;
    }

    public ChallengeTemplate withFilter(FilterDefinition filter) {
        setFilter(filter);
        return this;
    }

    /**
     * Replaces the format string set by createInstance; its specifiers must match what
     * formattedTitle passes for the chosen withValue and withName flags.
     */
    public ChallengeTemplate withFormat(String format, boolean withValue, boolean withName) {
        setFormatTitle(format);
        setHasValueFormat(withValue);
        setHasNameFormat(withName);
        return this;
    }

    public ChallengeTemplate withGameCountTargetCounts(int[] gameCountTargetCounts) {
        setGameCountTargetCounts(gameCountTargetCounts);
        return this;
    }

    public ChallengeTemplate withHardcoreSwitch() {
        setHasHardcoreSwitch(true);
        return this;
    }

    /**
     * Shows the option and sets its starting state from the argument.
     */
    public ChallengeTemplate withIgnoreOtherCopySwitch(boolean ignoreOtherCopySet) {
        setHasIgnoreOtherCopySwitch(true);
        setIgnoreOtherCopyOnByDefault(ignoreOtherCopySet);
        return this;
    }

    public ChallengeTemplate withIncludeNumbersSwitch() {
        setHasIncludeNumbersSwitch(true);
        return this;
    }

    public ChallengeTemplate withMultipleYearsSelection(boolean multipleYearSelectionEnabled) {
        setHasMultipleYearsSelection(multipleYearSelectionEnabled);
        return this;
    }

    public ChallengeTemplate withNewToMe(boolean newToMe) {
        setOnlyNewToMe(newToMe);
        return this;
    }

    public ChallengeTemplate withOngoingChallenge(boolean isOngoingChallenge) {
        setOngoingChallenge(isOngoingChallenge);
        return this;
    }

    public ChallengeTemplate withPerPeriodSelection() {
        setHasPeriodSelection(true);
        return this;
    }

    /**
     * Sets both rule indices; the ints are boxed, so afterwards neither getter returns null.
     */
    public ChallengeTemplate withPlayRuleIndexNotPlayed(int indexNotPlayed, int indexPlayed) {
        setPlayRuleIndexNotPlayedPeriod(indexNotPlayed);
        setPlayRuleIndexPlayedPeriod(indexPlayed);
        return this;
    }

    public ChallengeTemplate withPlayerSelection(boolean playerSelection) {
        setNeedsPlayerSelection(playerSelection);
        return this;
    }

    public ChallengeTemplate withSelectedGroupName(String selectedGroupName) {
        setSelectedGroupName(selectedGroupName);
        return this;
    }

    public ChallengeTemplate withSomeToAllGames() {
        setSomeToAllGames(true);
        return this;
    }

    public ChallengeTemplate withTargetCounts(int[] targetCounts) {
        setTargetCounts(targetCounts);
        return this;
    }

    public ChallengeTemplate withUnlimitedGamesList(boolean unlimitedGamesList) {
        setUnlimitedGamesList(unlimitedGamesList);
        return this;
    }

    /**
     * Takes effect in formattedTitle only when hasValueFormat is also set through withFormat.
     */
    public ChallengeTemplate withValueInCents() {
        setValueInCents(true);
        return this;
    }

    /**
     * Sets noStartDate; no other method in this class reads it.
     */
    public ChallengeTemplate withoutStartDate() {
        setNoStartDate(true);
        return this;
    }
}
