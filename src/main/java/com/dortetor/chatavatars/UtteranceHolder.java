/*
 * Pairs an utterance text with a folder name; its string form is the folder name alone, not the
 * utterance.
 */
package com.dortetor.chatavatars;

/**
 * Class to hold utterance information
 */

class UtteranceHolder {
    String _utterance;
    String _folderName;

    UtteranceHolder(String folderName, String utterance) {
        _utterance = utterance;
        _folderName = folderName;
    }
    @Override
    public String toString()
    {
        return _folderName;
    }
}
