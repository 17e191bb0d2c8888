package net.syralia.devconfig.config;

/**
 * The profiles a network profile can refer to, by position.
 */
interface ProfilePool {

   boolean contains(NetworkProfile np);

   boolean contains(String name);

   NetworkProfile get(int index);

   /**
    * @return the position of the profile, or -1 if it is not held.
    */
   int getIndex(NetworkProfile np);
}
