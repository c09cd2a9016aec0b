// pushAndroid: sends `data` as a push to every installation of the user whose objectId is `someKey`.
// The app saves that id on its installation under "userID" when a user logs in or signs up.
Parse.Cloud.define('pushAndroid', async (request) => {
  const query = new Parse.Query(Parse.Installation);
  query.equalTo('userID', request.params.someKey);
  await Parse.Push.send({ where: query, data: { alert: request.params.data } }, { useMasterKey: true });
  return 'Push sent';
});
