package com.lanberix.streamline.js;

/**
 * Interface for Js to prompt user for string input.
 *
 */
public interface JSPromptWrapper {
    /**
     * @param question   Question to put in prompt
     * @param defaultAns Default answer
     * @return String input of user
     */
    String prompt(String question, String defaultAns);
}
