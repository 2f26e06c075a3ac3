package MitaNex;
