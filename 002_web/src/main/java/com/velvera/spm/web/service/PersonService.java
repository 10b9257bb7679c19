/*
 * Declares lookup by id, random retrieval and saving of Person records.
 */
package com.velvera.spm.web.service;

import com.velvera.spm.web.domain.Person;

public interface PersonService {

    Person getById(Long id);

    Person getRandom();

    void save(Person person);

}
